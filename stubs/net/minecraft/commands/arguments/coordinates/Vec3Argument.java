// Stand-in for Minecraft's net.minecraft.commands.arguments.coordinates.Vec3Argument (a position in a command, "~" for relative); not the game's code.
package net.minecraft.commands.arguments.coordinates;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.world.phys.Vec3;

public class Vec3Argument implements ArgumentType<Vec3Argument.Coordinates> {
    public static Vec3Argument vec3() {
        return new Vec3Argument();
    }

    public static Vec3 getVec3(CommandContext<CommandSourceStack> context, String name) {
        return context.getArgument(name, Coordinates.class).resolve(context.getSource().getPosition());
    }

    @Override
    public Coordinates parse(StringReader reader) throws CommandSyntaxException {
        Axis x = axis(reader);
        reader.skipWhitespace();
        Axis y = axis(reader);
        reader.skipWhitespace();
        Axis z = axis(reader);
        return new Coordinates(x, y, z);
    }

    private static Axis axis(StringReader reader) throws CommandSyntaxException {
        boolean relative = reader.canRead() && reader.peek() == '~';
        if (relative) {
            reader.skip();
        }
        // The value is kept exactly as written, unlike the game's vec3(), which adds 0.5 to an
        // absolute x or z written without a decimal point and also accepts ^ local coordinates.
        double value = relative && (!reader.canRead() || reader.peek() == ' ') ? 0.0 : reader.readDouble();
        return new Axis(relative, value);
    }

    record Axis(boolean relative, double value) {
        double resolve(double base) {
            return relative ? base + value : value;
        }
    }

    /** Three axes, each absolute or relative to the source's position. */
    public record Coordinates(Axis x, Axis y, Axis z) {
        public Vec3 resolve(Vec3 origin) {
            return new Vec3(x.resolve(origin.x), y.resolve(origin.y), z.resolve(origin.z));
        }
    }
}
