package com.alnolix.jllt.core.util.bean;

import com.alnolix.jllt.core.exception.LLTException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Resolves a named property on a class by reflection, only through public methods, which getMethod
 * requires.
 */
public class BeanProperty {

    //#### Instance variables ############################
    private final Class<?> beanClass;
    private final String name;
    private final Method readMethod;
    private final Method writeMethod;



    //#### Constructor ###################################
    public BeanProperty(Class<?> beanClass, String name) {
        this.beanClass = beanClass;
        this.name = name;
        // Throws LLTException if no getter is found, so every instance has a read method.
        this.readMethod = findReadMethod(beanClass, name);
        // The setter is looked up with the getter's exact return type, so a setter taking a
        // supertype or a boxed type is not found.
        this.writeMethod = findWriteMethod(beanClass, name, readMethod.getReturnType());
    }



    //#### Getters #######################################
    /**
     * Returns beanClass
     *
     * @return beanClass
     */
    public final Class<?> getBeanClass() {
        return this.beanClass;
    }

    /**
     * Returns name
     *
     * @return name
     */
    public final String getName() {
        return this.name;
    }


    /**
     * Returns type
     *
     * @return type
     */
    public final Class<?> getType() {
        return this.readMethod.getReturnType();
    }

    /**
     * Returns if property is read only (<tt>true</tt>) or is read and write (<tt>false</tt>)
     *
     * @return is property read only
     */
    public final boolean isReadOnly() {
        // If this is true, setValue throws NullPointerException because writeMethod is null.
        return (null == this.writeMethod);
    }



    //#### Public methods ################################
    /**
     * Returns value for a given <tt>beanObject</tt>.
     *
     * @param beanObject is an instance on <tt>beanClass</tt>
     * @return value
     * @throws IllegalArgumentException is the <tt>beanObject</tt> is not an instance of <tt>beanClass</tt>
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public final Object getValue(Object beanObject) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        return this.readMethod.invoke(beanObject);
    }

    /**
     * Sets the value for a given <tt>beanObject</tt>.
     * Null argument are accepted.
     *
     * @param beanObject is an instance on <tt>beanClass</tt>
     * @param value value or null
     * @throws IllegalArgumentException is the <tt>beanObject</tt> is not an instance of <tt>beanClass</tt>,
     *             the argument value is not assignable to the type of property
     * @throws IllegalAccessException
     * @throws InvocationTargetException
     */
    public final void setValue(Object beanObject, Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        this.writeMethod.invoke(beanObject, value);
    }


    public static final Object getValue(Object beanObject, String name) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        // Looks the methods up again on every call; reuse an instance for repeated access.
        BeanProperty property = new BeanProperty(beanObject.getClass(), name);
        return property.getValue(beanObject);
    }


    public static final void setValue(Object beanObject, String name, Object value) throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        BeanProperty property = new BeanProperty(beanObject.getClass(), name);
        property.setValue(beanObject, value);
    }


    //#### Protected methods #############################
    protected static Method findReadMethod(Class<?> beanClass, String name) {
        try {
            Method method;
            String methodName;

            // Try method such as getXxx on bean
            methodName = "get" + capitalize(name);
            try {
                method = beanClass.getMethod(methodName);
            } catch (Exception e) {
                // Try method such as isXxx on bean
                methodName = "is" + capitalize(name);
                try {
                    method = beanClass.getMethod(methodName);
                } catch (Exception e2) {
                    // Try method such as xxx on bean
                    methodName = name;
                    // Only this last failure reaches the outer catch and is wrapped in
                    // LLTException.
                    method = beanClass.getMethod(methodName);
                }
            }

            return method;
        } catch (Throwable cause) {
            throw new LLTException(cause);
        }
    }

    protected static Method findWriteMethod(Class<?> beanClass, String name, Class<?> type) {
        try {
            Method method;
            String methodName;

            // Try method such as setXxx on bean
            methodName = "set" + capitalize(name);
            method = beanClass.getMethod(methodName, type);
            return method;
        } catch (Throwable cause) {
        // Sorry the method do not exist !
        try {
            Method method;
            String methodName;

            // Try method such as xxx on bean
            methodName = name;
            // Falls back to a method with the bare name taking one argument of the property type.
            method = beanClass.getMethod(methodName, type);
            return method;
        } catch (Throwable cause2) {
                // Sorry the method do not exist !
                return null;
            }

        }
    }

    protected static String capitalize(String name) {
        // Only the first character is uppercased, and an empty name throws
        // StringIndexOutOfBoundsException.
        return name.substring(0, 1).toUpperCase() + name.substring(1);
    }

}
