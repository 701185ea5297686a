/*
 * Plain event classes for the chat screens. Posting one on the default EventBus lets pickers, list
 * rows and dialogs report a user action to the fragment through the bus instead of by direct
 * calls. Each event carries the one or two values its handler needs. Every field is final, so an
 * event cannot change after it is posted.
 */
package com.torderio.android.chat.model;

/**
 * Events of the chat screens, posted on the default EventBus. ConversationFragment takes them in
 * its onEventMainThread methods.
 */
public class Event {

    /** The user chose a text colour: 0 black, 1 blue, 2 green, 3 red, 4 yellow, 5 purple. */
    public static class TextColorSelectEvent {
        /**
         * Index into the colour list above; this class does not check the range.
         */
        private final int position;

        public TextColorSelectEvent(int position) {
            this.position = position;
        }

        public int getPosition() {
            return position;
        }
    }

    /** The user picked a photo; id is its MediaStore image id. */
    public static class SelectPhotoEvent {
        /**
         * A long, matching the 64-bit image ids that MediaStore uses.
         */
        private final long id;

        public SelectPhotoEvent(long id) {
            this.id = id;
        }

        public long getId() {
            return id;
        }
    }

    /** The user tapped a sticker to send it. */
    public static class StickerClickEvent {
        private final String stickerId;

        public StickerClickEvent(String stickerId) {
            this.stickerId = stickerId;
        }

        public String getStickerId() {
            return stickerId;
        }
    }

    /** The user asked to send a failed message again. */
    public static class ResendMessageEvent {
        /**
         * StickerItem posts its own StickerMessage here, so the handler receives the very object
         * the list row holds.
         */
        private final Message message;

        public ResendMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /** The user asked to delete a message. */
    public static class DeleteMessageEvent {
        private final Message message;

        /**
         * StickerItem's failed-message dialog also builds this event, from the same row message it
         * would pass to a resend.
         */
        public DeleteMessageEvent(Message message) {
            this.message = message;
        }

        public Message getMessage() {
            return message;
        }
    }

    /** The user tapped an emoticon of the emoji grid. */
    public static class EmoticonClickEvent {
        private final String emoticon;

        public EmoticonClickEvent(String emoticon) {
            this.emoticon = emoticon;
        }
    }

    /** The user was unsubscribed from the open topic. */
    public static class LeaveGroupEvent {
        private final TopicEntity topic;

        public LeaveGroupEvent(TopicEntity topic) {
            this.topic = topic;
        }
    }

    /** The user tapped a topic of the topic list; kind is "topic". */
    public static class TopicClickEvent {
        private final String topicId;
        private final String kind;

        public TopicClickEvent(String topicId, String kind) {
            this.topicId = topicId;
            this.kind = kind;
        }
    }
}
