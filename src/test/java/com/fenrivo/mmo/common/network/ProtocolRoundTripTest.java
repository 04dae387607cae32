/*
 * Checks that every packet class of the three protocols survives a write and a read between two
 * separately built serializations. Each class gets a sample whose fields are all filled with
 * non-default values, recursively. The sample is written by one side and read by the other, and
 * the result is written again. Matching bytes show that no field was lost. Registration ids must
 * also follow the order of the packet array, because both peers register it in that order.
 */
package com.fenrivo.mmo.common.network;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryonet.KryoSerialization;
import com.fenrivo.mmo.client.ClientGS;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Every class of each protocol's packetTypes, with every field filled in, is written by one
 * ClientGS.getSerialization and read by another, as client and server do. A field type missing
 * from the array fails here, as it would fail on the connection.
 */
class ProtocolRoundTripTest {

    /**
     * The first argument only names the case in the report; the second is the array that both
     * sides register.
     */
    static Stream<Arguments> protocols() {
        return Stream.of(Arguments.of("MMONetwork", MMONetwork.packetTypes),
                Arguments.of("InitialNetwork", InitialNetwork.packetTypes),
                Arguments.of("PurchaseNetwork", PurchaseNetwork.packetTypes));
    }

    @ParameterizedTest(name = "{0}")
    @MethodSource("protocols")
    void everyPacketRoundTrips(String protocol, Class[] packetTypes) throws Exception {
        // Two serializations built the same way act as client and server, so a read depends only
        // on what the array registers.
        KryoSerialization client = (KryoSerialization) ClientGS.getSerialization(packetTypes);
        KryoSerialization server = (KryoSerialization) ClientGS.getSerialization(packetTypes);
        Kryo kryo = client.getKryo();
        // Ids start wherever the first class lands, so only the step of one per class is checked.
        int first = kryo.getRegistration(packetTypes[0]).getId();
        for (int i = 0; i < packetTypes.length; i++) {
            Class c = packetTypes[i];
            // the peer registers the array in order, so ids follow it
            assertEquals(first + i, kryo.getRegistration(c).getId(), c.getName());
            // Arrays and JDK classes in the array are checked only for their id and aren't sent as
            // packets here.
            if (c.isArray() || c.getName().startsWith("java.")) continue;
            byte[] written = write(client, sample(kryo, c));
            // The connection argument is null on both write and read; nothing here needs it.
            Object read = server.read(null, ByteBuffer.wrap(written));
            assertEquals(c, read.getClass());
            // same bytes again means every field came back with its value
            assertArrayEquals(written, write(server, read), c.getName());
        }
    }

    private static byte[] write(KryoSerialization serialization, Object o) {
        // Each sample packet must fit in 65536 bytes.
        ByteBuffer buffer = ByteBuffer.allocate(1 << 16);
        serialization.write(null, buffer, o);
        // flip makes remaining() equal the number of bytes written, so the array holds exactly the
        // packet.
        buffer.flip();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        return bytes;
    }

    /**
     * A non-default value of the given type; objects get all their fields filled.
     */
    private static Object sample(Kryo kryo, Type type) throws Exception {
        // A declared type such as ArrayList<String> is reduced to its raw class, while the type
        // arguments stay available below.
        Class<?> c = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType() : (Class<?>) type;
        // Values are non-zero and non-default, so a field read back as its default would change
        // the rewritten bytes.
        if (c == int.class || c == Integer.class) return 7;
        if (c == long.class || c == Long.class) return 7L;
        if (c == byte.class || c == Byte.class) return (byte) 7;
        if (c == short.class || c == Short.class) return (short) 7;
        if (c == float.class || c == Float.class) return 7.5f;
        if (c == double.class || c == Double.class) return 7.5;
        if (c == boolean.class || c == Boolean.class) return true;
        if (c == String.class) return "s";
        if (c == float[].class) return new float[]{1.5f, 2.5f};
        if (c.isEnum()) {
            Object[] constants = c.getEnumConstants();
            // The last constant is picked; an enum without constants gives null.
            return constants.length == 0 ? null : constants[constants.length - 1];
        }
        if (c == ArrayList.class) {
            ArrayList<Object> list = new ArrayList<>();
            // The element type comes from the declared type argument, so a field declared as a raw
            // ArrayList would fail this cast.
            list.add(sample(kryo, ((ParameterizedType) type).getActualTypeArguments()[0]));
            return list;
        }
        if (c == HashMap.class) {
            Type[] args = ((ParameterizedType) type).getActualTypeArguments();
            HashMap<Object, Object> map = new HashMap<>();
            // One entry, with key and value each sampled from their own type argument.
            map.put(sample(kryo, args[0]), sample(kryo, args[1]));
            return map;
        }
        // Kryo's own instantiator builds the object, as it would on read.
        Object o = kryo.newInstance(c);
        // Walks up to Object so that fields declared by superclasses are filled too.
        for (Class<?> k = c; k != Object.class; k = k.getSuperclass()) {
            for (Field f : k.getDeclaredFields()) {
                // Static fields aren't part of an instance, and Kryo's field serializer leaves
                // transient fields out by default.
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                f.setAccessible(true);
                // The generic type carries the type arguments, so nested packets, lists and maps
                // are filled recursively.
                f.set(o, sample(kryo, f.getGenericType()));
            }
        }
        return o;
    }
}
