// Stand-in for Minecraft 1.21.1's ServerLevel: blocks, block entities and entities by UUID: only the members this mod calls.
package net.minecraft.server.level;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel() {
        super(false);
    }

    public boolean addFreshEntity(Entity entity) {
        if (entities.containsKey(entity.getUUID())) return false;
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(UUID id) {
        return entities.get(id);
    }

    public Iterable<Entity> getAllEntities() {
        return entities.values();
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
    }
}
