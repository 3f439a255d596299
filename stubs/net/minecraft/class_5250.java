package net.minecraft;

/** Stand-in for Minecraft's MutableText (class_5250): a literal. */
public class class_5250 implements class_2561 {
    private final String literal;

    class_5250(String literal) {
        this.literal = literal;
    }

    @Override
    public String toString() {
        return literal;
    }
}
