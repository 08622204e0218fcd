package com.google.protobuf;

import unnamed.Converter;

public final class z0 implements Converter {
    @Override
    public Object newMutableInstance(Object obj) {
        // Any argument that is not a GeneratedMessageLite throws ClassCastException here.
        return ((GeneratedMessageLite<?, ?>) obj).dynamicMethod(GeneratedMessageLite.MethodToInvoke.NEW_MUTABLE_INSTANCE);
    }
}
