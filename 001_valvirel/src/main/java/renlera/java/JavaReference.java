/*
 * Wraps any Java object, null included, as a core Reference and returns it unchanged from
 * toObject.
 */
package renlera.java;

import renlera.core.Reference;

public final class JavaReference extends Reference {

    private final Object reference;

    public JavaReference(Object reference){
        this.reference = reference;
    }

    public Object toObject() {
        return this.reference;
    }

}
