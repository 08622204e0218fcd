package unnamed;

/**
 * Visits the bytecode of one method.
 */
public interface MethodVisitor {
    /** iinc of local var by increment. */
    void visitIincInsn(int var, int increment);

    /** An instruction taking a class name. */
    void visitTypeInsn(int opcode, String type);

    /** A field instruction. */
    void visitFieldInsn(int opcode, String owner, String name, String desc);

    /** An instruction taking one byte operand. */
    void visitIntInsn(int opcode, int operand);

    /** An instruction without operands. */
    void visitInsn(int opcode);

    /** Sets the maximum stack size and number of locals. */
    void visitMaxs(int maxStack, int maxLocals);

    /** A jump to label. */
    void visitJumpInsn(int opcode, StackMapFrame label);

    /** A local variable load or store. */
    void visitVarInsn(int opcode, int var);

    /** A method call. */
    void visitMethodInsn(int opcode, String owner, String name, String desc);

    /** End of the method. */
    void visitEnd();

    /** Places label at the current position. */
    void visitLabel(StackMapFrame label);

    /** ldc of a constant. */
    void visitLdcInsn(Object value);
}
