package com.telmevik.mindermobile.core;

import java.io.Serializable;
import java.util.Date;

/**
 * A message from the back office, as GetMessages answers it and as the Message table stores it.
 * MessageTypeId 1 is a general text message for the driver; the higher ids are product messages
 * (see MessageType).
 */
public class CoreMobileMessage implements Serializable {
    public int MessageId;
    public int MessageTargetId;
    public int MessageTypeId;
    public int DeliveryId;
    public String Username;
    public String MessageText;
    public Date MessageDateTime;
    public Date DateTimeReceived;
    public Date DateTimeAcknowledged;
    public Date DateTimeRejected;
    public String RejectedReason;

    // Internal State
    public boolean DateTimeReceivedUpdated;
    public boolean DateTimeAcknowledgedOrRejectedUpdated;
    public boolean IsDummyMessage;

    public CoreMobileMessage() {
    }

    public MessageType getMessageType() {
        return MessageType.getFromValue(MessageTypeId);
    }

    public enum MessageType {
        General(1),
        Stop(2),
        Resume(3),
        Cancel(4),
        Redirect(5),
        ChangeDetails(6),
        DeliveriesChanged(7);

        private final int value;

        MessageType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        public static MessageType getFromValue(int value) {
            for (MessageType type : values()) {
                if (type.value == value) return type;
            }
            return null;
        }
    }
}
