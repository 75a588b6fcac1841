// Stand-in for Architectury's CommandRegistrationEvent: only the members this mod calls.
package dev.architectury.event.events.common;

import com.mojang.brigadier.CommandDispatcher;
import dev.architectury.event.Event;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;

/**
 * Architectury's registry parameter is a CommandBuildContext, not Object.
 */
public interface CommandRegistrationEvent {
    Event<CommandRegistrationEvent> EVENT = new Event<>(CommandRegistrationEvent.class);

    void register(CommandDispatcher<CommandSourceStack> dispatcher, Object registry, Commands.CommandSelection selection);
}
