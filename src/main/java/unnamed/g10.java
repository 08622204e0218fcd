package unnamed;

/**
 * Visits the bytecode of one method.
 */
public interface g10 {
    /** iinc of local var by increment. */
    void a(int var, int increment);

    /** An instruction taking a class name. */
    void b(int opcode, String type);

    /** A field instruction. */
    void c(int opcode, String owner, String name, String desc);

    /** An instruction taking one byte operand. */
    void d(int opcode, int operand);

    /** An instruction without operands. */
    void e(int opcode);

    /** Sets the maximum stack size and number of locals. */
    void f(int maxStack, int maxLocals);

    /** A jump to label. */
    void g(int opcode, StackMapFrame label);

    /** A local variable load or store. */
    void h(int opcode, int var);

    /** A method call. */
    void i(int opcode, String owner, String name, String desc);

    /** End of the method. */
    void j();

    /** Places label at the current position. */
    void k(StackMapFrame label);

    /** ldc of a constant. */
    void l(Object value);
}
