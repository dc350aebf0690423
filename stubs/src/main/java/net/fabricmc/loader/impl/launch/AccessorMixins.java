// Stand-in for the part of Fabric Loader's mixin handling that accessor mixins need (the loader isn't
// available here). The mods' mixin configs (named in their fabric.mod.json) list the mixins; for every
// interface mixin with @Accessor methods, the target class is changed as it loads: it implements the
// interface, and each accessor reads (no argument) or writes (one argument) the named field. Other
// mixins (@Inject, @Redirect, ...) are not applied.
//
// Classes are changed through an Instrumentation: as a java agent (-javaagent with the stubs jar,
// which names this class as its Premain-Class), or by attaching to the running JVM in install(). A
// target class loaded before either is not changed.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import net.bytebuddy.agent.ByteBuddyAgent;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

public final class AccessorMixins implements ClassFileTransformer {
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/Mixin;";
    private static final String ACCESSOR = "Lorg/spongepowered/asm/mixin/gen/Accessor;";
    private static boolean installed;

    /** Accessors by target class, per class loader (read from the loader's mixin configs once). */
    private final Map<ClassLoader, Map<String, List<Accessor>>> targets = new WeakHashMap<>();
    private final ThreadLocal<Boolean> reading = ThreadLocal.withInitial(() -> false);

    private record Accessor(String mixin, String method, String desc, String field) {
    }

    public static void premain(String args, Instrumentation instrumentation) {
        register(instrumentation);
    }

    /** Attaches to this JVM when no agent was given on the command line. */
    public static synchronized void install() {
        if (!installed) register(ByteBuddyAgent.install());
    }

    private static synchronized void register(Instrumentation instrumentation) {
        if (installed) return;
        installed = true;
        instrumentation.addTransformer(new AccessorMixins());
    }

    @Override
    public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
        if (loader == null || redefined != null || reading.get()) return null;
        List<Accessor> accessors = accessors(loader).get(className);
        if (accessors == null) return null;
        ClassNode target = new ClassNode();
        new ClassReader(bytes).accept(target, 0);
        for (Accessor accessor : accessors) {
            if (!target.interfaces.contains(accessor.mixin)) target.interfaces.add(accessor.mixin);
            target.methods.add(method(className, accessor));
        }
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        target.accept(writer);
        return writer.toByteArray();
    }

    /** A getter (no argument) or setter (one argument) of the field. */
    private static MethodNode method(String owner, Accessor accessor) {
        // Always a public instance method reading or writing a field of this; Mixin also accepts
        // static accessors of static fields, which get no GETSTATIC or PUTSTATIC form here.
        MethodNode method = new MethodNode(Opcodes.ACC_PUBLIC, accessor.method, accessor.desc, null, null);
        Type[] args = Type.getArgumentTypes(accessor.desc);
        method.instructions.add(new VarInsnNode(Opcodes.ALOAD, 0));
        if (args.length == 0) {
            Type type = Type.getReturnType(accessor.desc);
            method.instructions.add(new FieldInsnNode(Opcodes.GETFIELD, owner, accessor.field, type.getDescriptor()));
            method.instructions.add(new InsnNode(type.getOpcode(Opcodes.IRETURN)));
        } else {
            method.instructions.add(new VarInsnNode(args[0].getOpcode(Opcodes.ILOAD), 1));
            method.instructions.add(new FieldInsnNode(Opcodes.PUTFIELD, owner, accessor.field, args[0].getDescriptor()));
            method.instructions.add(new InsnNode(Opcodes.RETURN));
        }
        return method;
    }

    private synchronized Map<String, List<Accessor>> accessors(ClassLoader loader) {
        Map<String, List<Accessor>> found = targets.get(loader);
        if (found != null) return found;
        reading.set(true);
        try {
            found = new HashMap<>();
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            while (mods.hasMoreElements()) {
                JsonObject mod = json(mods.nextElement().openStream());
                if (!mod.has("mixins")) continue;
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    // An object entry's environment key is ignored here, so configs that Fabric
                    // loads only on the client or only on the server are read on either side.
                    String name = config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString();
                    InputStream in = loader.getResourceAsStream(name);
                    if (in != null) readConfig(loader, json(in), found);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } finally {
            reading.set(false);
        }
        targets.put(loader, found);
        return found;
    }

    private static void readConfig(ClassLoader loader, JsonObject config, Map<String, List<Accessor>> found) throws IOException {
        String pkg = config.get("package").getAsString().replace('.', '/') + "/";
        // All three lists are read whatever the side, whereas Mixin applies client and server
        // mixins only in that environment.
        for (String side : new String[] {"mixins", "client", "server"}) {
            if (!config.has(side)) continue;
            for (JsonElement name : config.getAsJsonArray(side)) {
                try (InputStream in = loader.getResourceAsStream(pkg + name.getAsString().replace('.', '/') + ".class")) {
                    if (in == null) continue;
                    ClassNode mixin = new ClassNode();
                    new ClassReader(in).accept(mixin, ClassReader.SKIP_CODE);
                    if ((mixin.access & Opcodes.ACC_INTERFACE) != 0) readAccessors(mixin, found);
                }
            }
        }
    }

    private static void readAccessors(ClassNode mixin, Map<String, List<Accessor>> found) {
        AnnotationNode target = annotation(mixin.invisibleAnnotations, mixin.visibleAnnotations, MIXIN);
        if (target == null) return;
        for (MethodNode method : mixin.methods) {
            AnnotationNode accessor = annotation(method.invisibleAnnotations, method.visibleAnnotations, ACCESSOR);
            if (accessor == null) continue;
            // The field name comes only from the annotation's value; Mixin also derives it from a
            // get, set or is method name.
            String field = (String) value(accessor, "value");
            @SuppressWarnings("unchecked")
            List<Type> classes = (List<Type>) value(target, "value");
            for (Type type : classes)
                found.computeIfAbsent(type.getInternalName(), k -> new ArrayList<>())
                        .add(new Accessor(mixin.name, method.name, method.desc, field));
        }
    }

    private static AnnotationNode annotation(List<AnnotationNode> invisible, List<AnnotationNode> visible, String desc) {
        for (List<AnnotationNode> list : List.of(invisible == null ? List.<AnnotationNode>of() : invisible,
                visible == null ? List.<AnnotationNode>of() : visible))
            for (AnnotationNode node : list) if (node.desc.equals(desc)) return node;
        return null;
    }

    private static Object value(AnnotationNode annotation, String name) {
        for (int i = 0; annotation.values != null && i < annotation.values.size(); i += 2)
            if (annotation.values.get(i).equals(name)) return annotation.values.get(i + 1);
        return null;
    }

    private static JsonObject json(InputStream in) throws IOException {
        try (InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }
}
