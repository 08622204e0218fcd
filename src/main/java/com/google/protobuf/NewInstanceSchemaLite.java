/*
 * Creates a fresh mutable message of the same lite message type as the given one, through its
 * dynamicMethod dispatch.
 */
package com.google.protobuf;

public final class NewInstanceSchemaLite implements NewInstanceSchema {
    @Override
    public Object newInstance(Object obj) {
        // Any argument that is not a GeneratedMessageLite throws ClassCastException here.
        return ((GeneratedMessageLite<?, ?>) obj).dynamicMethod(GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE);
    }
}
