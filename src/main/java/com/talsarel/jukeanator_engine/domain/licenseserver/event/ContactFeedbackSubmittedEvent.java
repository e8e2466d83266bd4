package com.talsarel.jukeanator_engine.domain.licenseserver.event;

import java.util.List;

/**
 * A contact form sent to the license server's {@code feedback} command, to be mailed to the
 * configured feedback recipients.
 */
public record ContactFeedbackSubmittedEvent(List<String> recipients, String visitorEmail, String comments) {
}
