/*
 * Routes class visit events into a RecompilerClassWriter stored in ClassVisitor's cv field, so
 * this visitor forwards them unchanged and then yields the written bytes. The constructor chooses
 * the writer: one built from the reader, which reuses its constant pool, when the pool is within
 * the item limit, otherwise a fresh one. resetAccessFlagsByAND masks the access flags of an ASM
 * MethodWriter in place through reflection.
 */
package valvirel.core.recompiler;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

import valvirel.core.logging.BuiltInSelfTest;

/**
 * Class visitor writing into a {@link RecompilerClassWriter}, which copies the constant pool
 * of the read class unless it has more items than the given limit.
 */
public class ClassWriterVisitor extends ClassVisitor {

	// =============================================================================================
	
	public ClassWriterVisitor( final RecompilerClassVisitor cv, final int itemLimit ){

		super( Opcodes.ASM9 );

		// A pool with more items than itemLimit is not reused, so the writer starts with an empty
		// constant pool instead.
		if (cv.getClassReader().getItemCount() > itemLimit){

			this.cv = new RecompilerClassWriter( RecompilerClassWriter.COMPUTE_NOTHING );

		} else {

			this.cv = new RecompilerClassWriter( cv.getClassReader(), RecompilerClassWriter.COMPUTE_NOTHING );
		}
	}

	// =============================================================================================
	
	public ClassWriter getClassWriter(){

		return (ClassWriter) cv;
	}

	byte[] toByteArray( ){

		return getClassWriter().toByteArray();
	}
	
	// =============================================================================================

    int resetAccessFlagsByAND( final MethodVisitor methodWriter, final int mask ){

    	int access;
        // Matching is by class name suffix; a null or any other visitor returns 0 and reports to
        // the recompiler self-test.
        if (methodWriter != null && methodWriter.getClass().getName().endsWith(".MethodWriter")) {
        	access = setMethodWriterAccessFlags(methodWriter, mask);

        } else {
        	access = 0;
        	//----------------------------------------------------------------------------------------------
    		BuiltInSelfTest.RECOMPILER.failIfEnabled(
			  "Invalid type '"
			+ (methodWriter != null ? methodWriter.getClass() : null)
			+ "'"
        	);
        	//----------------------------------------------------------------------------------------------
        }
        return access;
    }

    // ASM's MethodWriter keeps its access flags in a private final field
    private static int setMethodWriterAccessFlags( final MethodVisitor methodWriter, final int mask ){
        try {
            final java.lang.reflect.Field accessFlags = methodWriter.getClass().getDeclaredField("accessFlags");
            accessFlags.setAccessible(true);
            // The new flags are the old ones ANDed with mask, e.g. 0x0021 masked with ~0x0020
            // leaves 0x0001, and are written back to the same writer.
            final int access = accessFlags.getInt(methodWriter) & mask;
            accessFlags.setInt(methodWriter, access);
            return access;
        } catch (ReflectiveOperationException e) {
            // Reflection failures go to the recompiler self-test hook, and the throwable it
            // returns is thrown.
            throw BuiltInSelfTest.RECOMPILER.failIfEnabledWithThrow(e);
        }
    }
}
