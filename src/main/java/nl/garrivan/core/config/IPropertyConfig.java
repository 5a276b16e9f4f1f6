package nl.garrivan.core.config;

import java.lang.reflect.InvocationHandler;

/**
 * The handler behind a configuration interface instance that {@link PropertyHelper} creates.
 */
public interface IPropertyConfig extends InvocationHandler {

    /**
     * @return the configuration interface.
     */
    Class<?> getConfigInterfaceClass();

    /**
     * @return the store that holds the property values.
     */
    PropertyHelper.IPropertyStore getStore();

    /**
     * @return the key prefix of this configuration, without the trailing dot; empty at the top.
     */
    String getSubSectionName();

    /**
     * @return the supported property types.
     */
    PropertyConfig.TypeList getTypeList();
}
