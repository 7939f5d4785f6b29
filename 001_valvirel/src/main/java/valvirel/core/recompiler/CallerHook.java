package valvirel.core.recompiler;

import java.util.ArrayList;

class CallerHook extends Hook
{
    private ArrayList<String> rejectList;

    CallerHook(String hookClassName, String hookMethodName, String hookDescriptor)
    {
        super(hookClassName, hookMethodName, hookDescriptor);
    }

    void rejectCaller(String callerClassName)
    {
        // Names are stored in slash form, so "a.b" and "a/b" are the same entry, and duplicates
        // are dropped.
        callerClassName = callerClassName.replace('.', '/');
        if(this.rejectList == null)
            this.rejectList = new ArrayList<>(4);
        if(!rejectList.contains(callerClassName))
            rejectList.add(callerClassName);
    }

    /**
     * @param callerClassName Name of the caller-class using &#47; symbol
     *                        to separate class path components
     * @return Flag indicating if injection is allowed into code specified by
     *         class 'callerClassName'.
     */
    boolean acceptCaller(String callerClassName)
    {
        // A hook class never receives hooks inside its own code.
        if(hookClassName.getSlashName().equals(callerClassName))
            return false;
        // With no reject list or a null caller, the caller is accepted.
        if(rejectList == null || callerClassName == null)
            return true;
        for(int i = 0, e = rejectList.size(); i < e; ++i)
            if(callerClassName.startsWith(rejectList.get(i)))
                return false;
        return true;
    }
}
