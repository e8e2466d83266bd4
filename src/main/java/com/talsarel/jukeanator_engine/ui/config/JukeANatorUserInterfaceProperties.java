package com.talsarel.jukeanator_engine.ui.config;

import java.math.BigDecimal;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The {@code user-interface} settings of the kiosk window: window behaviour, hibernation, the
 * keystrokes of the bill acceptor and the card reader, pricing and the touch-screen aids. Each one
 * is a setting of ApplicationSettingsCatalog; the values below apply when the configuration sets
 * none.
 */
@ConfigurationProperties(prefix = "user-interface")
public class JukeANatorUserInterfaceProperties {
    /** Keep the kiosk window above all other windows. */
    private boolean alwaysOnTop = false;

    private boolean enableScreenSaver = false;

    /** Blank the screen and stop playing between hibernateBegin and hibernateEnd. */
    private boolean enableHibernation = false;

    private int hibernateBegin = 0;

    private int hibernateEnd = 0;

    /** Keystroke sent by the bill acceptor for each $1. */
    private Character incrementCreditsKey = '1';

    /** Keystroke sent by the card reader for each $1; kept different from the bill acceptor key. */
    private Character incrementCreditsCreditCardReaderKey = '2';

    /** The card reader key only awards credits when true. */
    private boolean enableCreditCardProcessing = false;

    /** Credits on the kiosk when it starts. */
    private int numCredits = 0;

    /** A priority play costs this many times a normal play. */
    private int priorityCostMultiplier = 1;

    private int creditsPerDollar = 1;

    private int fiveDollarBonusCredits = 0;

    private int tenDollarBonusCredits = 0;

    /** Web/Mobile UI cost = kiosk cost x this value (1 = same cost). */
    private int webCostMultiplier = 1;

    /** Card-reader credits = cash credits / this value, rounded up. */
    private BigDecimal creditCardCostMultiplier = BigDecimal.ONE;

    private boolean displayCurrencyForCost = false;

    private boolean enableTypeAheadSearch = false;

    /** Wide, touch-friendly scroll bars, as ScrollBars starts out. */
    private boolean useBigScrollbars = true;

    private boolean showLegacyHomeView = false;

    private boolean hideMousePointer = false;

    /** Show a circle where the screen is touched. */
    private boolean touchIndicator = false;

    /** In pixels. */
    private int touchIndicatorDiameter = 60;

    /** Opacity at the center, as a percentage. */
    private int touchIndicatorCenterOpacity = 40;

    public boolean isAlwaysOnTop() {
        return alwaysOnTop;
    }

    public void setAlwaysOnTop(final boolean alwaysOnTop) {
        this.alwaysOnTop = alwaysOnTop;
    }

    public boolean isEnableScreenSaver() {
        return enableScreenSaver;
    }

    public void setEnableScreenSaver(final boolean enableScreenSaver) {
        this.enableScreenSaver = enableScreenSaver;
    }

    public boolean isEnableHibernation() {
        return enableHibernation;
    }

    public void setEnableHibernation(final boolean enableHibernation) {
        this.enableHibernation = enableHibernation;
    }

    public int getHibernateBegin() {
        return hibernateBegin;
    }

    public void setHibernateBegin(final int hibernateBegin) {
        this.hibernateBegin = hibernateBegin;
    }

    public int getHibernateEnd() {
        return hibernateEnd;
    }

    public void setHibernateEnd(final int hibernateEnd) {
        this.hibernateEnd = hibernateEnd;
    }

    public Character getIncrementCreditsKey() {
        return incrementCreditsKey;
    }

    public void setIncrementCreditsKey(final Character incrementCreditsKey) {
        this.incrementCreditsKey = incrementCreditsKey;
    }

    public Character getIncrementCreditsCreditCardReaderKey() {
        return incrementCreditsCreditCardReaderKey;
    }

    public void setIncrementCreditsCreditCardReaderKey(final Character incrementCreditsCreditCardReaderKey) {
        this.incrementCreditsCreditCardReaderKey = incrementCreditsCreditCardReaderKey;
    }

    public boolean isEnableCreditCardProcessing() {
        return enableCreditCardProcessing;
    }

    public void setEnableCreditCardProcessing(final boolean enableCreditCardProcessing) {
        this.enableCreditCardProcessing = enableCreditCardProcessing;
    }

    public int getNumCredits() {
        return numCredits;
    }

    public void setNumCredits(final int numCredits) {
        this.numCredits = numCredits;
    }

    public int getPriorityCostMultiplier() {
        return priorityCostMultiplier;
    }

    public void setPriorityCostMultiplier(final int priorityCostMultiplier) {
        this.priorityCostMultiplier = priorityCostMultiplier;
    }

    public int getCreditsPerDollar() {
        return creditsPerDollar;
    }

    public void setCreditsPerDollar(final int creditsPerDollar) {
        this.creditsPerDollar = creditsPerDollar;
    }

    public int getFiveDollarBonusCredits() {
        return fiveDollarBonusCredits;
    }

    public void setFiveDollarBonusCredits(final int fiveDollarBonusCredits) {
        this.fiveDollarBonusCredits = fiveDollarBonusCredits;
    }

    public int getTenDollarBonusCredits() {
        return tenDollarBonusCredits;
    }

    public void setTenDollarBonusCredits(final int tenDollarBonusCredits) {
        this.tenDollarBonusCredits = tenDollarBonusCredits;
    }

    public int getWebCostMultiplier() {
        return webCostMultiplier;
    }

    public void setWebCostMultiplier(final int webCostMultiplier) {
        this.webCostMultiplier = webCostMultiplier;
    }

    public BigDecimal getCreditCardCostMultiplier() {
        return creditCardCostMultiplier;
    }

    public void setCreditCardCostMultiplier(final BigDecimal creditCardCostMultiplier) {
        this.creditCardCostMultiplier = creditCardCostMultiplier;
    }

    public boolean isDisplayCurrencyForCost() {
        return displayCurrencyForCost;
    }

    public void setDisplayCurrencyForCost(final boolean displayCurrencyForCost) {
        this.displayCurrencyForCost = displayCurrencyForCost;
    }

    public boolean isEnableTypeAheadSearch() {
        return enableTypeAheadSearch;
    }

    public void setEnableTypeAheadSearch(final boolean enableTypeAheadSearch) {
        this.enableTypeAheadSearch = enableTypeAheadSearch;
    }

    public boolean isUseBigScrollbars() {
        return useBigScrollbars;
    }

    public void setUseBigScrollbars(final boolean useBigScrollbars) {
        this.useBigScrollbars = useBigScrollbars;
    }

    public boolean isShowLegacyHomeView() {
        return showLegacyHomeView;
    }

    public void setShowLegacyHomeView(final boolean showLegacyHomeView) {
        this.showLegacyHomeView = showLegacyHomeView;
    }

    public boolean isHideMousePointer() {
        return hideMousePointer;
    }

    public void setHideMousePointer(final boolean hideMousePointer) {
        this.hideMousePointer = hideMousePointer;
    }

    public boolean isTouchIndicator() {
        return touchIndicator;
    }

    public void setTouchIndicator(final boolean touchIndicator) {
        this.touchIndicator = touchIndicator;
    }

    public int getTouchIndicatorDiameter() {
        return touchIndicatorDiameter;
    }

    public void setTouchIndicatorDiameter(final int touchIndicatorDiameter) {
        this.touchIndicatorDiameter = touchIndicatorDiameter;
    }

    public int getTouchIndicatorCenterOpacity() {
        return touchIndicatorCenterOpacity;
    }

    public void setTouchIndicatorCenterOpacity(final int touchIndicatorCenterOpacity) {
        this.touchIndicatorCenterOpacity = touchIndicatorCenterOpacity;
    }
}
