package valvirel.core.armr.patch;

import renlera.core.ArmrEvent;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import valvirel.core.logging.BuiltInSelfTest;
import valvirel.core.recompiler.ClassFileInfo;
import valvirel.core.utils.ClassLoaderAccess;

/**
 * Class loader responsible to provide class access for a set of newly compiled classes.
 */
class ARMRClassLoader extends ClassLoader
{
    private Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses;
    private final ClassLoader                 recompiledClassClassLoader;
    private final ClassLoader                 oceanicStartupStepsLoader;

    /**
     * Creates an ARMRClassLoader used to access the {@code generatedClasses} newly compiled,
     * using {@code recompiledClassClassLoader} to load the non ARMR classes embedded
     * as inline Java Code and using {@code oceanicStartupStepsLoader} to load the ARMR
     * internal classes.
     * @param recompiledClassClassLoader the ClassLoader used to load all patched classes,
     * used to obtain the correct runtime types for generated inline Java code.
     * @param generatedClasses newly compiled classes
     * @param oceanicStartupStepsLoader a ClassLoader used to load the {@code renlera.} classes
     * and {@link CodeImpl}.
     */
    ARMRClassLoader(ClassLoader recompiledClassClassLoader,
                    Map<String, JavacFileManager.GeneratedClassBuffer> generatedClasses,
                    ClassLoader oceanicStartupStepsLoader)
    {
        super(recompiledClassClassLoader);
        this.recompiledClassClassLoader = recompiledClassClassLoader;
        this.generatedClasses = generatedClasses;
        this.oceanicStartupStepsLoader = oceanicStartupStepsLoader;

    }

    /**
     * {@link ClassLoader#loadClass(String)}
     */
    @Override
    public final Class<?> loadClass(String name) throws ClassNotFoundException
    {
        return loadClass(name, false);
    }

    /**
     * {@link ClassLoader#loadClass(String, boolean)}
     */
    @Override
    public Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException
    {
        Class<?> c = loadGeneratedClass(name);
        if (c != null) return c;

        if (!name.startsWith("renlera.") &&
            !CodeImpl.class.getName().equals(name))
        {
            return Class.forName(name, resolve, recompiledClassClassLoader);
        }
        return Class.forName(name, false, oceanicStartupStepsLoader);
    }

    /**
     * Loads one of the newly compiled classes, transforming ARMR patch classes before defining them.
     */
    private Class<?> loadGeneratedClass(String name)
    {
        // reuse a class already defined by this loader
        Class<?> c = findLoadedClass(name);
        if (c != null && c.getClassLoader() == this) {
            return c;
        }
        if (this.generatedClasses == null || this.generatedClasses.size() == 0) {
            return null;
        }

        JavacFileManager.GeneratedClassBuffer classBuffer = this.generatedClasses.remove(name);
        if (classBuffer != null)
        {
            if (this.generatedClasses.size() == 0)
                this.generatedClasses = null;
            try
            {
                ClassFileInfo classFileInfo = new ClassFileInfo(classBuffer.getBytes());
                if (CodeBlock.isArmrPatchCanonicalSlashNamePrefix(classFileInfo.getName())) {
                    byte[] patchedBC = ArmrEvent.transformArmrPatch(classBuffer.getBytes());
                    classFileInfo = new ClassFileInfo(patchedBC);
                }
                return ClassLoaderAccess.defineClass(this, classBuffer.getName(), classFileInfo);
            } catch (Exception e) {
                BuiltInSelfTest.ARMR.failIfEnabled(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Not a proper implementation of {@link ClassLoader#getResource(String)}: no resource
     * is ever provided by this loader.
     *
     * @param resourceName the name of the resource
     * @return null, to respect the contract of {@link ClassLoader#getResource(String)}
     * if not found.
     */
    @Override
    public URL getResource(String resourceName)
    {
        return null;
    }

    /**
     * {@link ClassLoader#getResources(String)}
     */
    @Override
    @SuppressWarnings("unchecked")
    public Enumeration<URL> getResources(String name) throws IOException
    {
        return new Vector<URL>(0).elements();
    }

    /**
     * {@link ClassLoader#getResourceAsStream(String)}
     */
    @Override
    public InputStream getResourceAsStream(String name)
    {
        return null;
    }

    public Class findLoadedClassPublic(String name)
    {
        return super.findLoadedClass(name);
    }

}
