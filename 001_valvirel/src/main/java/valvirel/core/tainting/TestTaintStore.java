/*
 * Decorates another TaintStore so that its failures show up as self-test failures. Every taint
 * query and update is forwarded to taintImpl inside a try, and any throwable is rethrown as
 * TaintDebugger.testFailed. The String setter (when compact is true) and the StringBuilder and
 * StringBuffer setters also read the data straight back. They require the very same array and
 * report a mismatch otherwise. Capability and hashcode-taint queries are forwarded without the try
 * wrapper.
 */
package valvirel.core.tainting;

public final class TestTaintStore extends TaintStore {

    /**
     * Store under test: all reads and writes go to it, and this class keeps no taint data of its
     * own.
     */
    final TaintStore taintImpl;

    public TestTaintStore(final TaintStore taintImpl) {
        this.taintImpl = taintImpl;
    }

    // not part of the test implementation, hence returning the TaintStore implementation of the method
    @Override TaintCapabilities getTaintCapabilities() {
        // Because these two are not wrapped, an exception from either one propagates exactly as
        // thrown.
        return this.taintImpl.getTaintCapabilities();
    }

    // not part of the test implementation, hence returning the TaintStore implementation of the method
    @Override final boolean isStringHashcodeTainted() {
        return this.taintImpl.isStringHashcodeTainted();
    }

    @Override final int hashCode(final String str, final int h) {
        try {
            // The hash value comes from taintImpl unchanged; only exceptions are converted.
            return this.taintImpl.hashCode(str, h);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * String
     */

    @Override final boolean isTainted(final String str) {
        try {
            return this.taintImpl.isTainted(str);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * StringBuilder
     */

    @Override final boolean isTainted(final StringBuilder str) {
        try {
            return this.taintImpl.isTainted(str);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * StringBuffer
     */

    @Override final boolean isTainted(final StringBuffer str) {
        try {
            return this.taintImpl.isTainted(str);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * String
     */

    @Override final synchronized void setTaintData(final String str, final TaintData[] data, final boolean compact) {
        // Synchronized so that no other setter on this wrapper can replace the data between
        // setting it and reading it back. The getters are not synchronized.
        try {
            this.taintImpl.setTaintData(str, data, compact);
            // The check uses !=, so it demands the identical array. A store that kept a copy, even
            // one with equal contents, would be reported. The check runs only when compact is
            // true.
            if (compact && this.taintImpl.getTaintData(str) != data) TaintDebugger.testFailed("get after set does not match");
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final synchronized void setTaintData(final StringBuilder str, final TaintData[] data) {
        try {
            this.taintImpl.setTaintData(str, data);
            // Builder and buffer data are read back after every set, since these setters take no
            // compact flag.
            if (this.taintImpl.getTaintData(str) != data) TaintDebugger.testFailed("get after set does not match");
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final synchronized void setTaintData(final StringBuffer str, final TaintData[] data) {
        try {
            this.taintImpl.setTaintData(str, data);
            if (this.taintImpl.getTaintData(str) != data) TaintDebugger.testFailed("get after set does not match");
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * String
     */

    @Override final TaintData[] getTaintData(final String str) {
        try {
            // Getters return whatever array taintImpl holds; no copy is made here.
            return this.taintImpl.getTaintData(str);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final TaintData[] getTaintData(final StringBuilder str) {
        try {
            return this.taintImpl.getTaintData(str);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final TaintData[] getTaintData(final StringBuffer str) {
        try {
            return this.taintImpl.getTaintData(str);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * byte[]
     */

    @Override final boolean isTainted(final byte[] b) {
        try {
            return this.taintImpl.isTainted(b);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final TaintData[] getTaintData(final byte[] b) {
        try {
            return this.taintImpl.getTaintData(b);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /**
     * The byte[] and char[] setters and updaters write without a read-back check and are not
     * synchronized.
     */
    @Override final void setTaintData(final byte[] ret, final TaintData[] retTaintData) {
        try {
            this.taintImpl.setTaintData(ret, retTaintData);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override void updateTaintData(final byte[] srcDst, final int srcDstPos, final TaintData[] src, final int srcPos, final int len) {
        try {
            this.taintImpl.updateTaintData(srcDst, srcDstPos, src, srcPos, len);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    /*
     * char[]
     */

    @Override final boolean isTainted(final char[] ch) {
        try {
            return this.taintImpl.isTainted(ch);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final TaintData[] getTaintData(final char[] ch) {
        try {
            return this.taintImpl.getTaintData(ch);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override final void setTaintData(final char[] ret, final TaintData[] retTaintData) {
        try {
            this.taintImpl.setTaintData(ret, retTaintData);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

    @Override void updateTaintData(final char[] srcDst, final int srcDstPos, final TaintData[] src, final int srcPos, final int len) {
        try {
            this.taintImpl.updateTaintData(srcDst, srcDstPos, src, srcPos, len);
        } catch (final Throwable e) {
            throw TaintDebugger.testFailed(e);
        }
    }

}
