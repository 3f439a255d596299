package net.minecraft;

/** Stand-in for Minecraft's ClientPlayerEntity (class_746): sendMessage prints the text. */
public class class_746 extends class_1297 {
    public void method_7353(class_2561 message, boolean actionBar) {
        System.out.println((actionBar ? "[Action bar] " : "[Chat] ") + message);
    }
}
