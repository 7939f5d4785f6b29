/*
 * Checks that a class file's major version does not exceed the class version of the host JRE,
 * throwing UnsupportedClassVersionError otherwise; classes named under "valvirel/" are exempt.
 * make returns either this check or a subclass whose check does nothing, and the error text always
 * reports the minor version as 0.
 */
package valvirel.core.recompiler;

import valvirel.core.env.JREInfo;

// ================================================================================================	

/**
 * <p>Used by the recompiler to verify the version of the <code>ClassFile</code>
 * structure that is being recompiled.</p>
 */
public class ClassVersionVerifier {

	// ============================================================================================
	public static ClassVersionVerifier make( final boolean enabled ){

		return
		  enabled
		? new ClassVersionVerifier()
		: new ClassVersionVerifier(){
			
			@Override
			void verifyClassFileVersion( final String ccName, final ClassFileInfo classFileInfo ){
				;	// noop
			}
		};
	}

    /**
     * Computed once from the host JRE when the class is initialized and shared by every instance.
     */
    private static final int JRE_MAJOR_CLASS_VERSION = JREInfo.getHostInfo().getMajorClassVersion();
	
    // ============================================================================================
	
	void verifyClassFileVersion( final String ccName, final ClassFileInfo classFileInfo ){
		
		// own classes are not checked
		if (!ccName.startsWith( "valvirel/" )
		&& classFileInfo.getMajorVersion() > JRE_MAJOR_CLASS_VERSION){

			throw new UnsupportedClassVersionError(
					  ccName
					+ " : Unsupported major.minor version "
					+ classFileInfo.getMajorVersion()
					+ ".0"
			);
		}
	}
}
