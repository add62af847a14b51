// Stand-in for NeoForge's InputEvent (NeoForge is not served here): only what objanim calls.
package net.neoforged.neoforge.client.event;

public abstract class InputEvent extends net.neoforged.bus.api.Event {
    public static class InteractionKeyMappingTriggered extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final int button;

        public InteractionKeyMappingTriggered(int button) { this.button = button; }

        /**
         * Any button 0 counts as an attack here, while NeoForge compares the event's key mapping
         * with the attack key.
         */
        public boolean isAttack() { return button == 0; }
    }

    public static class Key extends InputEvent {
        private final int key;
        private final int action;

        public Key(int key, int action) {
            this.key = key;
            this.action = action;
        }

        public int getKey() { return key; }
        public int getAction() { return action; }
    }

    public static class MouseButton extends InputEvent {
        private final int button;
        private final int action;

        protected MouseButton(int button, int action) {
            this.button = button;
            this.action = action;
        }

        public int getButton() { return button; }
        public int getAction() { return action; }

        public static class Pre extends MouseButton implements net.neoforged.bus.api.ICancellableEvent {
            public Pre(int button, int action) { super(button, action); }
        }
    }

    public static class MouseScrollingEvent extends InputEvent implements net.neoforged.bus.api.ICancellableEvent {
        private final double scrollDeltaY;

        public MouseScrollingEvent(double scrollDeltaY) { this.scrollDeltaY = scrollDeltaY; }

        public double getScrollDeltaY() { return scrollDeltaY; }
    }
}
