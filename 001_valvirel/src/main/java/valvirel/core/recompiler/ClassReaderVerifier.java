/*
 * Extends ASM's ClassReader so that building one both parses and structurally checks a class file
 * held in a slice of a larger buffer. The constructor resolves the this and super class names,
 * walks the constant pool, then chains interface, field, method and class-attribute checks whose
 * returned offsets must land exactly on the end of the slice. Utf8 values and method-owner class
 * names are cached by pool index in stringConstants, which the overridden readClass and readUTF8
 * consult before falling back to ASM. Code start offsets are kept per method so later calls can
 * read max stack, max locals and instruction lengths. Failures go through logBadClassFile, which
 * records only the first error of an instance.
 */
package valvirel.core.recompiler;

import java.lang.annotation.AnnotationFormatError;

import org.objectweb.asm.Attribute;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.Opcodes;

import valvirel.core.bytecode.UTF8Verifier;
import valvirel.core.logging.ClassToVMLog;
import valvirel.core.logging.LogCategory;
import valvirel.core.recompiler.asm.AdditionalOpcodes;
import valvirel.core.recompiler.asm.OpcodeLength;
import valvirel.core.recompiler.logging.ClassToDisk;

/**
 * Performs a structural verification of a class file while reading it.
 * 
 * Wraps any exception thrown by the reader code in {@link java.lang.ClassFormatError}
 * (or in {@link java.lang.VerifyError}, if it is a verification pass). If debug logging
 * is enabled, the first such error is logged, and if ASM error tracing is enabled a stack
 * trace is written.
 */
public final class ClassReaderVerifier extends ClassReader implements AdditionalOpcodes {

	/**
	 * Read once at class initialization; when set, accept prints the stack trace of each parse
	 * exception before wrapping it.
	 */
	private static final boolean ASM_TRACE_ERRORS 	= Boolean.getBoolean( "org.objectweb.asm.TraceErrors" );

	/**
	 * One shared zero-length array is handed out for every class without interfaces.
	 */
	private static final String [] EMPTY_INTERFACES	= {};

	// ===============================================================================================

	private final boolean isDebug;
	
	/**
	 * Offset of the magic number inside the buffer; version reads and error logs are relative to
	 * it.
	 */
	private final int magicIndex;
	/**
	 * Byte count of the class file slice that starts at magicIndex.
	 */
	private final int classfileLength;
	private final String className, superClassName;

	// UTF8 constants and class names, by constant pool index
	private String[] stringConstants;

	/**
	 * Internal names of the direct superinterfaces in declaration order, filled by
	 * verifyInterfaces.
	 */
	private String[] interfaces;

	// start offsets of the bytecode of each method
	private int[] codeIndices;

	/**
	 * Selects VerifyError over ClassFormatError when accept wraps a parse exception.
	 */
	private boolean verifyingCode;

	// logging errors
	private boolean isBadClassFile;

	// stats
	private int peakMaxStack, peakMaxLocals;
	
	// ===============================================================================================

	ClassReaderVerifier( final boolean isDebug, final String expectedName, final byte[] classfileBuffer, final int magicIndex, final int classfileLength, final ClassToDisk disk ) {

		// ASM builds its constant pool offsets here, so getItem, getItemCount, header and
		// getMaxStringLength are usable from the next line on.
		super( classfileBuffer, magicIndex, classfileLength );

		this.isDebug = isDebug;
		this.magicIndex = magicIndex;
		this.classfileLength = classfileLength;

		//
		// read this and super class names
		//
		if (!isConstantClass( header + 2 ))
			throw formatError();
		// this_class, two bytes after access_flags at header, has just been checked to name a
		// CONSTANT_Class entry; the scratch buffer is sized to the longest pool string so every
		// decode fits.
		final char [] buf = new char[ super.getMaxStringLength() ];
			// stringConstants is still null at this point, so readClass falls through to ASM's own
			// decoding.
			this.className = readClass( header + 2, buf );
		// Only java/lang/Object may have a super_class index that is not a Class entry.
		if (!isConstantClass( header + 4 ) && !className.equals("java/lang/Object"))
			throw formatError();
		this.superClassName = readClass( header + 4, buf );

		//
		// debug: log a class name that differs from the expected one
		//
		if (isDebug) {
			// The expected name is dotted, so "java.lang.String" becomes "java/lang/String" before
			// the comparison; a null expected name always logs.
			if (expectedName == null
			|| !className.equals( expectedName.replace( '.', '/' ))){

				ClassHeaderVerifier.logClassLoading( className, expectedName );
			}
		}
		
		//
		// verify remaining constant pool items
		//
		verifyConstantPool( buf );
		
		//
		// verify the class
		//
		verifyClassFormat( expectedName, buf, magicIndex + classfileLength );
	}

	// ===============================================================================================

	private void verifyConstantPool( char [] buf ){

		// Valid pool indices run from 1 to length - 1; slot 0 is never read and stays null.
		final int length = getItemCount();
		this.stringConstants = new String[ length ];
		for( int i = 1; i < length; ++i ){
			// getItem returns the offset just past the tag byte, which is why the tag is read at
			// offset - 1.
			final int offset = getItem( i );

			switch (readByte( offset - 1 )) {
			case 1: {							// CONSTANT_Utf8
				verifyUtf8( i, offset, buf );
				break;
			}
			// These kinds are accepted here without further checks.
			case 3:								// CONSTANT_Integer
			case 4:								// CONSTANT_Float
			case 7:								// CONSTANT_Class
			case 8:								// CONSTANT_String
			case 9:								// CONSTANT_Fieldref
			case 12:							// CONSTANT_NameAndType
			case 15:							// CONSTANT_MethodHandle
			case 16:							// CONSTANT_MethodType
			case 18:							// CONSTANT_InvokeDynamic
				break;

			case 10:							// CONSTANT_Methodref
			case 11:							// CONSTANT_InterfaceMethodref
				verifyMethodref( i, offset, buf );
				break;

			// The increment skips the unusable second slot, so a Long at index 5 makes the next
			// entry read index 7.
			case 5:								// CONSTANT_Long
			case 6:								// CONSTANT_Double
				++i;							// takes two constant pool slots
				break;

			// A tag not listed above ends verification with a format error naming the tag value.
			default:
				throw formatError( "invalid constant pool type '" + readByte( offset - 1 ) + "'" );
			}
		}

	}

	/**
	 * Checks a Methodref or InterfaceMethodref, laid out as a u2 class index and a u2 NameAndType
	 * index: the owner must resolve, its name is cached under the class index for later readClass
	 * calls, and the NameAndType must yield a name and a well-formed method descriptor.
	 */
	private void verifyMethodref( int idx, int offset, char [] buf ){

		final String owner = readClass( offset, buf );
		if (owner == null)
			throw formatError();
		final int cidx = readUnsignedShort( offset );
		if (stringConstants[ cidx ] == null)
			stringConstants[ cidx ] = owner;
		// Jumps to the NameAndType entry, whose name index is at its start and descriptor index
		// two bytes later.
		offset = getItem( readUnsignedShort( offset + 2 ));
		final String ntname = readUTF8( offset, buf );
		if (ntname == null)
			throw formatError();
		final String ndesc = readUTF8( offset + 2, buf );
		if (ndesc == null)
			throw formatError();
		verifyDescriptor( ndesc );
	}

	/**
	 * The entry is a u2 byte length followed by the bytes; for an entry at offset 100 with length
	 * 5, bytes 102 to 106 are checked and then decoded. The decoded value is cached under the
	 * entry's own index.
	 */
	private void verifyUtf8( int idx, int offset, char [] buf ){

		int len = readUnsignedShort( offset );
		offset += 2;
		if (!UTF8Verifier.verify( b, offset, offset + len ))
			throw formatError( "invalid UTF8 constant pool entry " + idx );
		// offset now points past the length, and readUtf steps back two bytes so the stream sees
		// the length prefix too.
		final String value = readUtf( offset, len, buf );
		stringConstants[ idx ] = value;
	}

	/**
	 * len is the absolute end offset of the class file, magicIndex plus classfileLength.
	 */
	private void verifyClassFormat( final String name, final char []buf, final int len ){

		//
		// verify this class was resolved
		//
		if (className == null){
			throw classFormatError(
					  "Invalid this class index in constant pool in class file "
					+ name.replace( '.', '/'
					));
		}
		
		//
		// verify interfaces, fields, methods and class attributes; they must end at the end of the classfile
		//
		final int index = verifyClassAttributes( 	verifyMethods(
													verifyFields(
													verifyInterfaces( buf ), buf ), buf ), buf );

		// Each stage returns the offset after its section, so with magicIndex 16 and length 400
		// the last class attribute must end exactly at 416.
		if (index != len)
			throw classFormatError( "??? we read past the end of the classfile" );
	}

    /**
     * interfaces_count follows super_class at header + 6, then one u2 Class index per interface;
     * returns the offset after the table, where fields_count begins, e.g. header + 8 when there
     * are none.
     */
    private int verifyInterfaces( final char[] buf ){

		int offset = header + 6;
        final int ni = readUnsignedShort( offset );
        if (ni == 0){
			interfaces = EMPTY_INTERFACES;
			return offset + 2;
        }
		interfaces = new String[ ni ];
        offset += 2;
        for (int i = 0; i < ni; ++i) {
            if (!isConstantClass( offset ))
				throw formatError();
			interfaces[ i ] = readClass( offset, buf );
            offset += 2;
        }
		return offset;
    }

    /**
     * Each field_info holds access flags, a u2 name index at +2, a u2 descriptor index at +4 and
     * its attribute table at +6; returns the offset after the last field.
     */
    private int verifyFields( int offset, final char[] buf ){

        final int fields = readUnsignedShort( offset );
        offset += 2;
        for (int i = 0; i < fields; ++i) {
        	final String name = readUTF8( offset + 2, buf );
            final String desc = readUTF8( offset + 4, buf );
            // Only empty names and descriptors are rejected; descriptor syntax is not parsed for
            // fields.
            if (name.length() == 0 || desc.length() == 0)
				throw formatError();
            offset = verifyFieldAttributes( offset + 6, buf, i );
        }
		return offset;
    }

	/**
	 * Walks a field's attribute table, where each attribute is a u2 name index, a u4 length and
	 * that many bytes, and returns the offset after it. ConstantValue and the two type-annotation
	 * attributes may appear once each; other names are skipped by their declared length.
	 */
	private int verifyFieldAttributes( int offset, final char[] buf, final int fidx ){

		boolean isConstantValueRead 	= false;
		boolean isAnnoInvisTypeRead 	= false;
		boolean isAnnoVisibleTypeRead 	= false;

		final int na = readUnsignedShort( offset );
		offset += 2;
		for (int i = 0; i < na; ++i) {
			// The length is read first so the skip at the end of the loop uses the declared size.
			final int size = readInt( offset + 2 );
			final String aname = verifyAttributeNameIndex( offset, buf );

			if (aname.equals( "ConstantValue" )) {

				verifyConstantValueAttribute( offset, isConstantValueRead );
				isConstantValueRead = true;

			} else if (aname.equals( "RuntimeInvisibleTypeAnnotations" )) {

				checkDuplicateAttribute( isAnnoInvisTypeRead, aname );
				isAnnoInvisTypeRead = true;

			} else if (aname.equals( "RuntimeVisibleTypeAnnotations" )) {

				checkDuplicateAttribute( isAnnoVisibleTypeRead, aname );
				isAnnoVisibleTypeRead = true;
			}

			// The 6 covers the name index and length fields, so a 2-byte ConstantValue advances 8
			// bytes.
			offset += size + 6;
		}

		return offset;
	}

	/**
	 * The value index only has to fall between 1 and getItemCount() - 1; its entry kind is not
	 * compared with the field type.
	 */
	private void verifyConstantValueAttribute( final int offset, final boolean isDupe ){

		checkDuplicateAttribute( isDupe, "ConstantValue" );
		
		final int alen = super.readInt( offset + 2 );
		if (alen != 2){
			throw classFormatError(
					  "Invalid ConstantValue field attribute length "
					+ alen
					+ " in class file "
					+ className
			);
		}
		final int value = super.readUnsignedShort( offset + 6 );
		if (value == 0 || value >= super.getItemCount()) {
			throw classFormatError(
					  "Bad initial value index "
					+ value
					+ " in ConstantValue attribute in class file "
					+ className
			);
		}
	}

    private int verifyMethods( int offset, final char[] buf ){

        final int methods = readUnsignedShort( offset );
		// A zero slot means no Code attribute has been seen for that method yet, since a recorded
		// code start always lies well past offset 0.
		codeIndices = new int[ methods ];
        offset += 2;
        for (int i = 0; i < methods; ++i) {
        	final int access 	= readUnsignedShort( offset );
        	final String name 	= readUTF8( offset + 2, buf );
            final String desc 	= readUTF8( offset + 4, buf );
            // Like fields, a method_info has its name at +2, descriptor at +4 and attributes at
            // +6.
            offset = verifyMethodAttributes( access, name, desc, offset + 6, buf, i );
        }

		return offset;
    }

    /**
     * Same attribute walk as for fields, with Code handed to verifyCodeAttribute and Exceptions,
     * MethodParameters and the type-annotation attributes limited to one each.
     */
    private int verifyMethodAttributes( final int access, final String name, final String desc, int offset, final char[] buf, final int midx ){

        boolean isExceptionsRead 		= false;
		boolean isAnnoInvisTypeRead 	= false;
		boolean isAnnoVisibleTypeRead 	= false;
		boolean isMethodParametersRead 	= false;

        final int na = readUnsignedShort( offset );
        offset += 2;
        for (int i = 0; i < na; ++i) {
        	final int size = readInt( offset + 2 );
            final String aname = verifyAttributeNameIndex( offset, buf );
            if (aname.equals( "Code" )) {

            	// abstract and native methods must not have a code attribute
            	//
            	if (((access & Opcodes.ACC_ABSTRACT) != 0 || (access & Opcodes.ACC_NATIVE) != 0)
            	&& !name.equals( "<clinit>" )
            	&&!desc.equals(  "()V" )){

            		throw formatError();
            	}

            	// The attribute's declared length lets the code check confirm that its nested
            	// attributes fill it exactly.
            	verifyCodeAttribute( offset, buf, midx, size );

            } else if (aname.equals( "Exceptions" )) {

            	// The flag is set only after the check, so the second Exceptions attribute is the
            	// one that fails.
            	checkDuplicateAttribute( isExceptionsRead, aname );
            	isExceptionsRead = true;

            } else if (aname.equals( "RuntimeInvisibleTypeAnnotations" )) {

				checkDuplicateAttribute( isAnnoInvisTypeRead, aname );
				isAnnoInvisTypeRead = true;

			} else if (aname.equals( "RuntimeVisibleTypeAnnotations" )) {

				checkDuplicateAttribute( isAnnoVisibleTypeRead, aname );
				isAnnoVisibleTypeRead = true;

			} else if (aname.equals( "MethodParameters" )) {

				checkDuplicateAttribute( isMethodParametersRead, aname );
				isMethodParametersRead = true;
			}
            offset += size + 6;
        }

		return offset;
    }

	/**
	 * max_stack and max_locals are the first two u2 fields of the Code body, six and eight bytes
	 * past the attribute start; the peaks only ever grow across methods.
	 */
	private void checkHighestMax( final int offset ){

		final int maxStack = readUnsignedShort( offset + 6 );
		if (maxStack > peakMaxStack)
			peakMaxStack = maxStack;
		final int maxLocals = readUnsignedShort( offset + 8 );
		if (maxLocals > peakMaxLocals)
			peakMaxLocals = maxLocals;
	}
	
	/**
	 * Code layout after the 6-byte attribute header: max_stack u2, max_locals u2, code_length u4,
	 * the code, the exception table, then nested attributes; end is where the whole attribute must
	 * stop.
	 */
	private void verifyCodeAttribute( int offset, final char[] buf, final int mIndex, final int alen ){

		final int end = alen + (offset + 6);
        // A nonzero slot means a Code attribute was already recorded for this method.
        checkDuplicateAttribute( codeIndices[ mIndex ] != 0, "Code" );

		// Points at the first bytecode byte; getMaxStack, getMaxLocals and verifyOpcode read back
		// from it at -8, -6 and -4.
		codeIndices[ mIndex ] = offset + 14;

		checkHighestMax( offset );
		
        final int codeLength = readInt( offset + 10 );
        // The exception table starts right after the code bytes, e.g. code_length 20 with the
        // attribute at offset 100 puts it at 134.
        final int et_offset = verifyExceptionTable( offset + (codeLength + 14) );
        offset = et_offset;

        final int na_code = readUnsignedShort( offset );
        offset += 2;
        for (int i = 0; i < na_code; ++i) {
            	final int s_attr_code = readInt( offset + 2 );
            	final String aname = verifyAttributeNameIndex( offset, buf );
                if (aname.equals( "LineNumberTable" )) {
                	verifyLineNumberTableAttribute( offset, s_attr_code );
                } else if (aname.equals( "LocalVariableTable" )) {
                	// The bound passed is code_length, since local variable ranges are bytecode
                	// offsets, not attribute offsets.
                	verifyLocalVariableTableAttribute( offset, codeLength );
                }
                	offset += 6 + s_attr_code;
        }
        // Nested attributes must add up exactly to the length declared in the Code header.
        if (offset != end)
			throw classFormatError( "Truncated class file " + className);
    }

	/**
	 * Each entry is 8 bytes: start_pc, end_pc, handler_pc and catch_type; only catch_type is
	 * checked, and only against the pool size, so 0 passes. Returns the offset of the nested
	 * attribute count.
	 */
	private int verifyExceptionTable( int offset ){

		final int exception_table_length = readUnsignedShort( offset );
		offset += 2;
		for (int j = 0; j < exception_table_length; ++j) {
			if (readUnsignedShort( offset + 6 ) >= getItemCount()){
				throw classFormatError(
						  "Catch type in exception table has bad constant type in class file "
						+ className
				);
			}
			offset += 8;
		}

		return offset;
	}

	private void verifyLineNumberTableAttribute( final int offset, final int alen ){

		// The table is a u2 count and 4 bytes per entry, so 3 entries require an attribute length
		// of 14.
		if (2 /* table size */ + readUnsignedShort( offset + 6 ) * 4 != alen){

			throw classFormatError(
					  "LineNumberTable attribute has wrong length in class file "
					+ className
			);
		}
	}

	/**
	 * The entry count sits 6 bytes past the attribute start and entries of 10 bytes follow; each
	 * range must end within the code, e.g. with code_length 20, start 15 and length 6 reach 21 and
	 * fail.
	 */
	private void verifyLocalVariableTableAttribute( final int offset, final int clen ){

		int i_offset = offset;
		final int llength = readUnsignedShort( i_offset + 6 );
		i_offset += 8;
		for (int j = 0; j < llength; ++j) {
			final int start = readUnsignedShort( i_offset );
			final int length = readUnsignedShort( i_offset + 2 );
			if (start > clen
			|| (start + length) > clen){
				throw classFormatError(
						  "Invalid index in LocalVariableTable in class file "
						+ className
				);
			}
			i_offset += 10;
		}
	}

	/**
	 * The u2 at offset must be a nonzero index of a Utf8 entry; the resolved name is returned for
	 * dispatch by the attribute walkers.
	 */
	private String verifyAttributeNameIndex( final int offset, final char [] buf ){

		final int anidx = readUnsignedShort( offset );
		if (anidx <= 0
		|| readByte( getItem( anidx ) - 1 ) != 1){		// CONSTANT_Utf8

			throw classFormatError(
					  "Invalid attribute name index in class file "
					+ className
			);
		}

		// With the tag confirmed, readUTF8 resolves the name through the cache or ASM, and null
		// still counts as invalid.
		final String aname = readUTF8( offset, buf);
		if (aname == null){
			throw classFormatError(
					  "Invalid attribute name index in class file "
					+ className
			);
		}
		return aname;

	}

	/**
	 * Walks the class-level attribute table starting at the offset left by verifyMethods and
	 * returns the offset after it, which verifyClassFormat compares with the file end.
	 */
	private int verifyClassAttributes( final int index, final char [] buf ){

		int offset = index;
        boolean isBootstrapMethodsRead 	= false;
        boolean isInnerClassesRead 		= false;
		boolean isAnnoInvisTypeRead 	= false;
		boolean isAnnoVisibleTypeRead 	= false;

        final int attributes = readUnsignedShort( offset );
        offset += 2;
        for (int i = 0; i < attributes; ++i) {
        	final int size = readInt( offset + 2 );
            final String aname = verifyAttributeNameIndex( offset, buf );
            if (aname.equals( "BootstrapMethods" )) {

            	verifyBootstrapMethodsAttribute( offset, buf, isBootstrapMethodsRead 	);
				isBootstrapMethodsRead = true;

            } else if (aname.equals( "InnerClasses" )) {

            	verifyInnerClassesAttribute( offset, buf, isInnerClassesRead 			);
            	isInnerClassesRead = true;

            } else if (aname.equals( "RuntimeInvisibleTypeAnnotations" )) {

				checkDuplicateAttribute( isAnnoInvisTypeRead, aname );
				isAnnoInvisTypeRead = true;

			} else if (aname.equals( "RuntimeVisibleTypeAnnotations" )) {

				checkDuplicateAttribute( isAnnoVisibleTypeRead, aname );
				isAnnoVisibleTypeRead = true;
			}
            offset += size+ 6;
        }

		return offset;
	}

	/**
	 * Body: a u2 method count at +6, then per method a u2 method handle index, a u2 argument count
	 * and that many u2 argument indices; every index must be below the pool size.
	 */
	private void verifyBootstrapMethodsAttribute( 	final int offset, final char [] buf, final boolean isDupe ){

		checkDuplicateAttribute( isDupe, "BootstrapMethods" );

		final int nBootstrapMethods = readUnsignedShort( offset + 6 );
		int i_offset = offset + 8;
		for (int i = 0; i < nBootstrapMethods; ++i) {
			if (readUnsignedShort( i_offset ) >= getItemCount()){
				throw classFormatError( "???? don't know which msg to yse here" );
			}
			final int nBootstrapArguments = readUnsignedShort( i_offset + 2 );
			i_offset += 4;
			for (int j = 0; j < nBootstrapArguments; ++j){
				if (readUnsignedShort( i_offset ) >= getItemCount()){
					throw classFormatError( "??? what aboutt his one?" );
				}
				i_offset += 2;
			}
		}
	}

	/**
	 * Entries of 8 bytes: inner class, outer class, inner name and flags; outer and name may be 0,
	 * otherwise they must point to a Class or a Utf8 entry.
	 */
	private void verifyInnerClassesAttribute( 	final int offset, final char [] buf, final boolean isDupe ){

		checkDuplicateAttribute( isDupe, "InnerClasses" );

		final int nClasses = readUnsignedShort( offset + 6 );
		int i_offset = offset + 8;
		// lim is the end of the table, e.g. 3 classes starting at offset 108 end at 132.
		final int lim = i_offset + nClasses * 8;
		while (i_offset < lim) {

			if (!isConstantClass( i_offset )) 			// inner_class_info_index
				throw formatError();
			if (readUnsignedShort( i_offset + 2 ) > 0	// outer_class_info_index
			&& !isConstantClass( i_offset + 2 ))
				throw formatError();
			if (readUnsignedShort( i_offset + 4 ) > 0	// inner_name_index
			&& !isConstantUTF8( i_offset + 4 ))
				throw formatError();

			// Each entry is compared only with the entries after it, so every pair is checked once
			// and a repeated inner class index fails.
			final int innerClass = readUnsignedShort( i_offset );
			int j_offset = i_offset + 8;
			while (j_offset < lim){
				if (readUnsignedShort( j_offset ) == innerClass){
					throw classFormatError(
							  "Duplicate entry in InnerClasses in class file "
							+ className
					);
				}
				j_offset += 8;
			}
			i_offset += 8;
		}

	}

	/**
	 * args is the caller's already-seen flag for aname; a true value means this is a repeated
	 * attribute.
	 */
	private void checkDuplicateAttribute( final boolean args, final String aname ){

		if (args){
			throw classFormatError(
					  "Multiple "
					+ aname
					+ " attributes in class file "
					+ className
			);
		}
	}
	
	// ===============================================================================================

	@Override
	public void accept( ClassVisitor classVisitor, Attribute[] attrs, int flags ){

		// Wraps any exception ASM raises while parsing, so callers only see class file errors.
		try {
			super.accept( classVisitor, attrs, flags );
		} catch (Exception e) {

			if (ASM_TRACE_ERRORS)
				e.printStackTrace();
			// Errors built by this class are not Exceptions, so they pass through this catch
			// unwrapped.
			if (verifyingCode) throw verifyError( e );
			else throw classFormatError( e );
		}
	}

	// ===============================================================================================
	
	int getMaxStack( final int methodIndex ){

		// codeIndices points at the code start, so 8 bytes back is max_stack; valid only for
		// methods with a Code attribute.
		return readUnsignedShort( codeIndices[ methodIndex ] -8 );
	}

	int getMaxLocals( final int methodIndex ){

		return readUnsignedShort( codeIndices[ methodIndex ] -6 );
	}

	/**
	 * Converts a bytecode offset of a method into an absolute buffer offset, e.g. code starting at
	 * 300 and insn 5 give 305.
	 */
	int getInstructionIndex( final int methodIndex, final int insn ){

		return (codeIndices[ methodIndex ] + insn);
	}
	
	public int getPeakMaxStack( ){

		return peakMaxStack;
	}

	public int getPeakMaxLocals( ){

		return peakMaxLocals;
	}

	// ===============================================================================================
	
	public int getMinorVersion() {

		// After the 4-byte magic come minor_version at +4 and major_version at +6.
		return readUnsignedShort(magicIndex + 4);
	}

	public int getMajorVersion() {

		return readUnsignedShort(magicIndex + 6);
	}

	// ===============================================================================================
	
	@Override
	public String getClassName(){

		return className;
	}

	@Override
	public String getSuperName(){

		return superClassName;
	}

	@Override
	public String[] getInterfaces( ){

		// Filled lazily when the constructor's chain did not set it; a zero count returns the
		// shared empty array without allocating.
		if (interfaces == null){
			if (readUnsignedShort( header + 6 ) == 0)		// ni
				return EMPTY_INTERFACES;
			verifyInterfaces( new char[ getMaxStringLength() ] );
		}
		return interfaces;
	}
	
	// ===============================================================================================

	@Override
	protected Label readLabel( final int offset, final Label[] labels ){

		return super.readLabel( offset, labels );
	}
	
	// ===============================================================================================

	// returns null for an index outside the buffer
	private String readUTF8Impl( int index, final char[] buf ){

		try {
			return super.readUTF8( index, buf );

		} catch (ArrayIndexOutOfBoundsException e) {

			// Callers treat null as an unresolved index and raise their own format error.
			return null;
		}
	}

	/**
	 * Returns null before verifyConstantPool has run, for an index past the array, and for indices
	 * with no cached string.
	 */
	private String getStringConstant( final int index ){

		final String [] c = stringConstants;
		if (c != null && index < c.length) {
			return c[ index ];
		}
		return null;		
	}
	
	@Override
	public String readClass( int index, char [] buf ){

		// The u2 at index is a Class entry index; only Methodref owners are cached under such
		// indices, so other classes are decoded by ASM.
		final String cst = getStringConstant( super.readUnsignedShort( index ));
		if (cst != null)
			return cst;
		return super.readClass( index, buf );
	}

	@Override
	public String readUTF8( int index, final char[] buf ){

		// Utf8 values are cached under their own indices by verifyUtf8; a miss goes to the read
		// that maps an out-of-buffer index to null.
		final String cst = getStringConstant( super.readUnsignedShort( index ));
		if (cst != null)
			return cst;
		return readUTF8Impl( index, buf );
	}

	// ===============================================================================================

	// returns the length of the instruction at the given code offset of a method
	//
	int verifyOpcode( final int methodIndex, final int insn ){
		
		final int offset = codeIndices[ methodIndex ] + insn;
		final int opcode = readByte( offset );
		// OpcodeLength.of yields a fixed positive length or a non-positive code: -2 and -3 become
		// lengths 2 and 3, opcode 196 is WIDE, -4 a switch, and anything else is a format error.
		int l = OpcodeLength.of( opcode );
		if( l == 1 )
			return 1;

		if( l <= 0 ){
			if( l == -2 || l == -3 ){
				l = -l;
			} else if( opcode == 196 ){				// WIDE
				l = verifyWideOpcode( opcode, offset );
			} else if( l == -4 ){					// variable length switch
				l = verifySwitchOpcode( methodIndex, opcode, offset );
			} else {
				throw classFormatError( "???? invalid opcode??" );
			}
		}
		// The u4 code_length sits 4 bytes before the code start; with length 10, a 3-byte
		// instruction at relative offset 8 ends at 11 and raises a VerifyError.
		if (offset + l > codeIndices[ methodIndex ] + readInt( codeIndices[ methodIndex ] -4 ))
			throw verifyError(
					  "(class: "
					+ className
					+ ") Code stops in the middle of instruction starting at offset "
					+ (offset - codeIndices[ methodIndex ])
			);
		
		return l;
    }

	/**
	 * Operands after the opcode are padded so they start at a multiple of 4 relative to the code
	 * start: an opcode at relative 5 gets padding at 6 and 7 and its default at 8, and one at
	 * relative 3 needs none.
	 */
	private int	verifySwitchOpcode( 	final int methodIndex, final int opcode, final int offset ){

		// aligned
		final int soffsetAligned = (offset + 4 -(offset -codeIndices[ methodIndex ])% 4);
		final int l;
		if( opcode == Opcodes.TABLESWITCH ){

			// low is read at aligned + 4 and high at aligned + 8, then one 4-byte offset per
			// value; low 1 and high 3 give 12 + 12 = 24 bytes from the aligned start.
			l = soffsetAligned + /* default */ 4 + /* low */ 4 + /* high */ 4 + 4 * (
					readInt( soffsetAligned + /* default */ 4 + /* low */ 4 ) - readInt( soffsetAligned + /* default */ 4  ) +1);
		} else {
			// LOOKUPSWITCH
			//
			if( opcode != Opcodes.LOOKUPSWITCH ){
				throw classFormatError( "???? what message here?" );
			}
			// After default and npairs come 8 bytes per match and offset pair, so 2 pairs give 24
			// bytes.
			l = soffsetAligned + /* default */ 4 + /* npairs */ 4 + 8 * readInt( soffsetAligned + /* default */ 4 );
		}
		// Subtracting the opcode offset yields the full instruction length, padding included.
		return l - offset;
	}

	private int verifyWideOpcode( final int opcode, final int offset ){

		final int wopc = readByte( offset + 1 );
		final int wl = OpcodeLength.of( wopc );
		if( wl != -2
		&& wl != -3
		){
			throw classFormatError( "???? invalid wide opcode" );
		}
		// A widened load or store is WIDE, the opcode and a u2 index, 2 + 2 = 4 bytes; a widened
		// IINC adds a u2 constant, 3 + 3 = 6 bytes.
		return -wl + (wopc != Opcodes.IINC ? 2 : 3);

	}

	void verifyJumpInsn( 	final int opcode, final Label label  ){

		// JSR and JSR_W are refused once the class file major version is 51 or above.
		if ((opcode == Opcodes.JSR || opcode == 201 /* JSR_W */)
		&&  getMajorVersion() >= 51)
			throw verifyError( "Bad JSR instruction in class " + className );

	}

	// ===============================================================================================

	/**
	 * Logs the error once and returns it, wrapped in a {@link ClassFormatError} unless it already
	 * is a class format, verify or annotation format error.
	 */
	Error classFileErrorDuringRecompiling(  final boolean shouldThrowError, final Throwable cause ){

		// Goes through logBadClassFile, so nothing is written outside debug mode or after this
		// instance's first error.
		logBadClassFile(
				  cause != null ? cause.getClass().getName() : "UNKNOWN"
				, getClassName()
				, cause
				, "classfile error during recompilation"
				, b
				, magicIndex
				, classfileLength
		);
		
		Error error;
		// These error types are returned unchanged; anything else is wrapped, with the cause
		// attached only when shouldThrowError is true.
		if (cause instanceof ClassFormatError
		|| cause instanceof VerifyError
		|| cause instanceof AnnotationFormatError){
			error = (Error) cause;
		} else {
			error = new ClassFormatError( "Error defining class"+ (className != null ? " " + className : "" ));
			if (shouldThrowError && cause != null)
				error.initCause( cause );
		}
		return error;
	}

	/**
	 * Counterpart for failures that have no reader instance: the class file is logged only when
	 * shouldThrowError is set, a ClassFormatError cause is returned as is, and any other cause is
	 * wrapped under defaultClassName.
	 */
	static ClassFormatError classFileErrorDuringLoading(  	final boolean	shouldThrowError,
															final String 	defaultClassName,
															final Throwable cause,
															final String 	message,
															final byte[] 	b,
															final int 		magicIndex,
															final int 		classfileLength
	){
		
		ClassFormatError error;
		if (shouldThrowError){

			ClassToVMLog.writeClassFileToLog(
					 LogCategory.RECOMPILER
					 ,cause != null ? cause.getClass().getName() : "UNKNOWN"
					 ,defaultClassName
					 ,cause
					 ,message != null ? message : "classfile error during loading"
					 ,b
					 ,magicIndex
					 ,classfileLength
			);
		}
		if (!(cause instanceof ClassFormatError)){
		
			error = new ClassFormatError( "Error defining class" + (defaultClassName != null ? " " + defaultClassName : "" ));
	        if (shouldThrowError && cause != null)
	        	error.initCause( cause );
		
	        return error;
		}

        return (ClassFormatError) cause ;
	}

    private ClassFormatError classFormatError( final Exception cause ){
    	
    	return classFormatError( cause, null );
    }

    private ClassFormatError classFormatError( final String message ){

    	return classFormatError( null, message );
    }

    /**
     * Builds the generic "Error defining class" error with the cause attached only in debug mode,
     * and throws it directly rather than returning it, so the caller's throw is never reached.
     */
    private ClassFormatError classFormatError( final Exception cause, final String message ){

		logBadClassFile(
				  "ClassFormatError"
				, className
				, cause
				, message
				, b
				, magicIndex
				, classfileLength
		);
		
        final ClassFormatError cfe = new ClassFormatError( "Error defining class" + (className != null ? " " + className : "" ));
        if (isDebug && cause != null)
            cfe.initCause( cause );
		throw cfe;
    }

    private VerifyError verifyError( final Exception cause ){

    	return verifyError( cause, null );
    }

    VerifyError verifyError( final String message ){

    	return verifyError( null, message );
    }

    private VerifyError verifyError( final Exception cause, final String message ){

		logBadClassFile( 	"VerifyError"
				 , className
				 , cause
				 , message
				 , b
				 , magicIndex
				 , classfileLength
		);

        // The message, or failing that the class name, becomes the error text; this error is
        // returned for the caller to throw.
        final VerifyError ve = new VerifyError( message != null ? message : className );
        if (isDebug && cause != null)		
            ve.initCause( cause );		
			
        return ve;
    }

	// ===============================================================================================

	// checks of the modified ASM ClassReader, which ASM's own does not have

	private ClassFormatError formatError(){

		return formatError( null );
	}

	private ClassFormatError formatError( final String message ){

		return classFormatError( message );
	}

	// whether the constant pool index at the given offset is a valid index of an entry of the given tag
	private boolean isConstant( final int offset, final int tag ){

		final int index = readUnsignedShort( offset );
		// The index must lie in 1 to getItemCount() - 1, have a nonzero item offset and carry the
		// given tag, e.g. 7 for Class or 1 for Utf8.
		return index > 0 && index < getItemCount() && getItem( index ) > 0 && readByte( getItem( index ) - 1 ) == tag;
	}

	private boolean isConstantClass( final int offset ){

		return isConstant( offset, 7 );
	}

	private boolean isConstantUTF8( final int offset ){

		return isConstant( offset, 1 );
	}

	// verifies a method descriptor: ( FieldType* ) ( FieldType | V )
	private void verifyDescriptor( final String desc ){

		int i = 1;
		if (!desc.startsWith( "(" ))
			throw formatError( "invalid descriptor " + desc );
		while (i < desc.length() && desc.charAt( i ) != ')')
			i = verifyFieldType( desc, i );
		// After ')' either a V ends the string or exactly one field type does; a missing ')'
		// leaves i at the end, so the field type read fails.
		if (i + 1 < desc.length() && desc.charAt( i + 1 ) == 'V' ? i + 2 != desc.length() : verifyFieldType( desc, i + 1 ) != desc.length())
			throw formatError( "invalid descriptor " + desc );
	}

	// returns the index after the field type starting at the given index
	private int verifyFieldType( final String desc, int i ){

		while (i < desc.length() && desc.charAt( i ) == '[')
			++i;
		if (i < desc.length() && "BCDFIJSZ".indexOf( desc.charAt( i )) >= 0)
			return i + 1;
		// An object type needs at least one character between 'L' and ';', so "La;" passes and
		// "L;" fails.
		final int end = desc.indexOf( ';', i );
		if (i >= desc.length() || desc.charAt( i ) != 'L' || end < i + 2)
			throw formatError( "invalid descriptor " + desc );
		return end + 1;
	}

	// ASM's readUtf(offset, length, buffer) is private: decodes the modified UTF-8 with its length before it
	private String readUtf( final int offset, final int len, final char[] buf ){

		try {
			// DataInputStream.readUTF reads the u2 length and then decodes modified UTF-8,
			// throwing an IOException on malformed or short input, which becomes a format error.
			return new java.io.DataInputStream( new java.io.ByteArrayInputStream( b, offset - 2, len + 2 )).readUTF();
		} catch (java.io.IOException e) {
			throw formatError( e.getMessage() );
		}
	}

	// ===============================================================================================

	private void logBadClassFile( 	final String callerName,
									final String ccName,
									final Throwable throwable,
									final String ccEntity,
									final byte[] b,
									final int magicIndex,
									final int classfileLength 
	){
		
		// The flag is set even when debug logging is off, so enabling nothing later cannot log an
		// earlier instance error twice.
		if( isBadClassFile )		// log only the first error of this instance
			return;
		isBadClassFile = true;
		
		if (isDebug){
			ClassToVMLog.writeClassFileToLog(
					  LogCategory.RECOMPILER
					 ,callerName
					 ,ccName
					 ,throwable
					 ,ccEntity
					 ,b
					 ,magicIndex
					 ,classfileLength
			);
		}
	}
}
