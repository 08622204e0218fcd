/*
 * Supplies three constructors for Kotlin's FunctionReference, each forwarding to its six-argument
 * super constructor; they differ in how the receiver, owner class and flags are given.
 */
package unnamed;

import kotlin.jvm.internal.CallableReference;
import kotlin.jvm.internal.ClassBasedDeclarationContainer;
import kotlin.jvm.internal.FunctionReference;
import kotlin.reflect.KClass;
import kotlin.reflect.KDeclarationContainer;

/**
 * 函数引用的实现类，可由声明容器、类或绑定的接收者构造。
 */
public class FunctionReferenceAdapter extends FunctionReference {
    /**
     * Makes an unbound reference. The owner must be a ClassBasedDeclarationContainer or the cast
     * throws. The flags become 0 when the owner is a KClass and 1 for any other container.
     */
    public FunctionReferenceAdapter(int arity, KDeclarationContainer owner, String name, String signature) {
        super(arity,
            CallableReference.NO_RECEIVER,
            ((ClassBasedDeclarationContainer) owner).getJClass(),
            name,
            signature,
            !(owner instanceof KClass) ? 1 : 0);
    }

    public FunctionReferenceAdapter(int arity, Class owner, String name, String signature, int flags) {
        super(arity, CallableReference.NO_RECEIVER, owner, name, signature, flags);
    }

    /**
     * The only form that binds a receiver; the other two pass NO_RECEIVER.
     */
    public FunctionReferenceAdapter(int arity, Object boundReceiver, Class owner, String name, String signature, int flags) {
        super(arity, boundReceiver, owner, name, signature, flags);
    }
}
