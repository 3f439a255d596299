package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for Minecraft's ClientWorld (class_638): stone up to y 59, dirt 60-62, grass_block at
 * 63, air above, and whatever blocks were placed by name.
 */
public class class_638 implements class_1922 {
    private final Map<List<Integer>, String> placed = new ConcurrentHashMap<>();

    public void setBlock(int x, int y, int z, String name) {
        placed.put(List.of(x, y, z), name);
    }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        String name = placed.get(List.of(pos.x, pos.y, pos.z));
        if (name == null) {
            name = pos.y <= 59 ? "stone" : pos.y <= 62 ? "dirt" : pos.y == 63 ? "grass_block" : "air";
        }
        return new class_2680(new class_2248(name));
    }
}
