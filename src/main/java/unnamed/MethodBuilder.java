/*
 * Records one method's bytecode as visitor calls arrive, then writes the method's entry into the
 * class file. The constructor appends the instance to its ClassBuilder's method list and registers
 * the name, descriptor and exception classes in the shared pool. Each visit method encodes one
 * instruction into code and adds any constants it refers to. visitMaxs supplies the stack and
 * local sizes written later. computeSize runs before putMethod, as in ClassBuilder.toByteArray,
 * because it adds the attribute names to the pool.
 */
package unnamed;

public class MethodBuilder implements MethodVisitor {
    public final ClassBuilder symbolTable;
    public int access;
    public final int nameIndex;
    public final int descIndex;
    public int maxStack;
    public int maxLocals;
    public ByteVector code = new ByteVector();
    public int[] exceptions;
    public int exceptionCount;
    public MethodBuilder next;

    public MethodBuilder(ClassBuilder symbolTable, int accessFlags, String name, String desc, String signature, String[] exceptionTypes) {
        if (symbolTable.firstMethod == null) {
            symbolTable.firstMethod = this;
        } else {
            symbolTable.lastMethod.next = this;
        }

        symbolTable.lastMethod = this;
        this.symbolTable = symbolTable;
        access = accessFlags;
        nameIndex = symbolTable.addUtf8(name);
        descIndex = symbolTable.addUtf8(desc);
        if (exceptionTypes != null && exceptionTypes.length > 0) {
            exceptionCount = exceptionTypes.length;
            exceptions = new int[exceptionCount];

            int index;
            for (index = 0; index < exceptionCount; ++index) {
                exceptions[index] = symbolTable.addClassSymbol(exceptionTypes[index]).index;
            }

        }
    }

    @Override
    public void visitIincInsn(int var, int increment) {
        code.putByte(132).put11(var, increment);
    }

    @Override
    public void visitTypeInsn(int opcode, String type) {
        ConstantEntry entry = symbolTable.addClassSymbol(type);
        code.put12(opcode, entry.index);
    }

    @Override
    public void visitFieldInsn(int opcode, String owner, String name, String desc) {
        ConstantEntry entry = symbolTable.addFieldRef(owner, name, desc);
        code.put12(opcode, entry.index);
    }

    @Override
    public void visitIntInsn(int opcode, int operand) {
        code.put11(opcode, operand);
    }

    @Override
    public void visitInsn(int opcode) {
        code.putByte(opcode);
    }

    @Override
    public void visitMaxs(int maxStack, int maxLocals) {
        this.maxStack = maxStack;
        this.maxLocals = maxLocals;
    }

    @Override
    public void visitJumpInsn(int opcode, StackMapFrame label) {
        // Rejects a jump when bit 2 is set in label.flags and label.offset lies more than 32768
        // bytes before the current end of code. That distance does not fit in a signed 16-bit
        // offset.
        if ((label.flags & 2) != 0 && label.offset - code.length < -32768) {
            throw new UnsupportedOperationException();
        }

        code.putByte(opcode);
        // code.length - 1 is the position of the opcode just written; the last argument is true
        // only for goto_w (200).
        label.resolve(this, code, code.length - 1, opcode == 200);
    }

    @Override
    public void visitVarInsn(int opcode, int var) {
        int shortOpcode;
        // Opcode 169 never takes the short form, even when var is below 4.
        if (var < 4 && opcode != 169) {
            // short forms of the load and store instructions for the first four locals
            if (opcode < 54) {
                // Example: opcode 25 with var 1 gives 26 + (4 << 2) + 1 = 43. The store branch
                // works the same way from base 59.
                shortOpcode = 26 + ((opcode - 21) << 2) + var;
            } else {
                shortOpcode = 59 + ((opcode - 54) << 2) + var;
            }

            code.putByte(shortOpcode);
        } else if (var >= 256) {
            // Local indices from 256 upward get a 196 prefix byte, then the opcode and a two-byte
            // index instead of a one-byte one.
            code.putByte(196).put12(opcode, var);
        } else {
            code.put11(opcode, var);
        }
    }

    @Override
    public void visitMethodInsn(int opcode, String owner, String name, String desc) {
        boolean isInterface = opcode == 185;
        ConstantEntry entry = symbolTable.addMethodRef(owner, name, desc, isInterface);
        int argSize = entry.argSize;
        // For opcode 185 the argument size is computed from desc on first use and cached on the
        // pool entry, so later calls to the same method reuse it. argSize >> 2 is written as one
        // byte, followed by a zero byte.
        if (isInterface) {
            if (argSize == 0) {
                argSize = ConstantType.getArgumentsAndReturnSizes(desc);
                entry.argSize = argSize;
            }

            code.put12(185, entry.index).put11(argSize >> 2, 0);
        } else {
            code.put12(opcode, entry.index);
        }

    }

    @Override
    public void visitEnd() {
    }

    @Override
    public void visitLabel(StackMapFrame label) {
        label.write(this, code.length, code.data);
    }

    @Override
    public void visitLdcInsn(Object value) {
        int index;
        ConstantEntry entry = symbolTable.addConstant(value);
        index = entry.index;
        int tag = entry.tag;
        // Entries tagged 5 or 6 use opcode 20 with a two-byte index. Other entries use opcode 18
        // with a one-byte index, and switch to 19 with two bytes once the index reaches 256.
        if (tag != 5 && tag != 6) {
            if (index >= 256) {
                code.put12(19, index);
            } else {
                code.put11(18, index);
            }
        } else {
            code.put12(20, index);
        }

    }

    public final int computeSize() {
        // The 8 bytes cover access, name, descriptor and the attribute count. Code adds 18 fixed
        // bytes plus the bytecode, and Exceptions adds 8 plus two per class, matching exactly what
        // putMethod writes.
        int size = 8;
        if (code.length > 0) {
            symbolTable.addUtf8("Code");
            size += 18 + code.length;
        }

        if (exceptionCount > 0) {
            symbolTable.addUtf8("Exceptions");
            size += 8 + exceptionCount * 2;
        }

        return size;
    }

    public final void putMethod(ByteVector out) {
        out.putShort(access & -393217).putShort(nameIndex).putShort(descIndex);
        int exceptionsAttribute = 0;
        int codeAttribute = 0;
        if (code.length > 0) {
            codeAttribute = 1;
        }

        if (exceptionCount > 0) {
            exceptionsAttribute = 1;
        }

        out.putShort(codeAttribute + exceptionsAttribute);
        int codeLength = code.length;
        if (codeLength > 0) {
            // 12 is the fixed part after the length field: two shorts for max stack and locals,
            // the int code length, and the two trailing zero shorts.
            int attributeLength = codeLength + 12;
            out.putShort(symbolTable.addUtf8("Code")).putInt(attributeLength + 0);
            out.putShort(maxStack).putShort(maxLocals);
            out.putInt(code.length).putByteArray(code.data, 0, code.length);
            // empty exception table and no nested attributes
            out.putShort(0);
            out.putShort(0);
        }

        if (exceptionCount > 0) {
            out.putShort(symbolTable.addUtf8("Exceptions")).putInt(2 + exceptionCount * 2);
            out.putShort(exceptionCount);

            for (int i = 0; i < exceptionCount; ++i) {
                out.putShort(exceptions[i]);
            }
        }

    }
}
