/*
 * Reads sableatmosphericeffects.mixins.json from the classpath and checks that its mixins and
 * client lists name three mixins in a fixed order. It then reads each mixin's class file with ASM
 * without loading the mixin. The value arrays of class annotations give the target type. Each
 * method annotation ending in /Inject; pairs its method names with the handler's own descriptor.
 * Every such injection must match a method declared on the target by name and by the handler's
 * parameters minus the trailing callback argument.
 */
package com.daldetor.atmospheric_effects_mod.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;

/** The loader weaves the mixins; this reads their class files and checks each injection finds its target. */
class MixinConfigTest {
    @Test
    void everyListedMixinInjectsIntoAnExistingMethodOfItsTarget() throws Exception {
        final ClassLoader loader = getClass().getClassLoader();
        final JsonObject config;
        // A missing resource gives a null stream, and InputStreamReader then throws
        // NullPointerException, so a missing config fails the test.
        try (InputStream in = loader.getResourceAsStream("sableatmosphericeffects.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        final List<String> names = new ArrayList<>();
        for (final String side : List.of("mixins", "client")) {
            for (final JsonElement name : config.getAsJsonArray(side)) names.add(name.getAsString());
        }
        assertEquals(List.of("DimensionPhysicsDataMixin", "LevelPlotAerodynamicsMixin", "ClientLevelPlotMixin"), names);

        for (final String name : names) {
            final List<Type> target = new ArrayList<>();
            final List<String[]> injections = new ArrayList<>();
            // The path is the config's package plus the name with dots turned into slashes; for
            // example, package a.b and name C give a/b/C.class.
            try (InputStream in = loader.getResourceAsStream((config.get("package").getAsString() + "." + name).replace('.', '/') + ".class")) {
                new ClassReader(in).accept(new ClassVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(final String descriptor, final boolean visible) {
                        // Every class annotation with a value array is read and each entry is cast
                        // to an ASM Type; only the first one collected is used as the target.
                        return values("value", value -> target.add((Type) value));
                    }

                    @Override
                    public MethodVisitor visitMethod(final int access, final String method, final String descriptor,
                                                     final String signature, final String[] exceptions) {
                        return new MethodVisitor(Opcodes.ASM9) {
                            @Override
                            public AnnotationVisitor visitAnnotation(final String annotation, final boolean visible) {
                                // Each name in an @Inject method array is paired with this
                                // handler's descriptor, so one handler can yield several
                                // injections.
                                return annotation.endsWith("/Inject;")
                                        ? values("method", value -> injections.add(new String[]{(String) value, descriptor})) : null;
                            }
                        };
                    }
                }, 0);
            }
            // Passing false loads the target class without running its static initialisers.
            final Class<?> targetClass = Class.forName(target.get(0).getClassName(), false, loader);
            assertTrue(!injections.isEmpty(), name);
            for (final String[] injection : injections) {
                final Type[] handler = Type.getArgumentTypes(injection[1]);
                // The last handler parameter must come from Mixin's callback package, such as
                // CallbackInfo.
                assertTrue(handler[handler.length - 1].getClassName().startsWith("org.spongepowered.asm.mixin.injection.callback."));
                // The remaining handler parameters, in order, are what the target method must
                // take; for example, a handler taking (Level, BlockPos, CallbackInfo) expects a
                // target taking (Level, BlockPos).
                final List<String> expected = Arrays.stream(handler, 0, handler.length - 1).map(Type::getClassName).toList();
                // Matching ignores return types, and getDeclaredMethods leaves out inherited
                // methods, so the target must declare the method itself. A method name carrying a
                // descriptor suffix would never match.
                assertTrue(Arrays.stream(targetClass.getDeclaredMethods()).anyMatch(method -> method.getName().equals(injection[0])
                        && Arrays.stream(method.getParameterTypes()).map(Class::getName).toList().equals(expected)),
                        name + " -> " + injection[0] + expected);
            }
        }
    }

    /** Visits the values of one array attribute of an annotation. */
    private static AnnotationVisitor values(final String attribute, final java.util.function.Consumer<Object> each) {
        return new AnnotationVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitArray(final String arrayName) {
                // Returning null for arrays under other attribute names tells ASM to skip them.
                return !attribute.equals(arrayName) ? null : new AnnotationVisitor(Opcodes.ASM9) {
                    @Override
                    public void visit(final String unnamed, final Object value) {
                        // Array elements arrive unnamed through visit, for example a Type for
                        // class literals or a String for method names.
                        each.accept(value);
                    }
                };
            }
        };
    }
}
