package net.minecraft;

/** Stand-in for Minecraft's RegistryEntry (class_6880) and its Reference (class_6883). */
public interface class_6880 {
    class class_6883 implements class_6880 {
        private final class_5321 key;

        public class_6883(class_5321 key) {
            this.key = key;
        }

        public class_5321 method_40237() {
            return key;
        }
    }
}
