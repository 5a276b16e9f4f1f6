package nl.garrivan.core.config;

import java.util.Map;

/**
 * Defines the interface for converting Java Property entities to meta-readable text.
 * <p>
 */
public interface IPropertyWriter extends AutoCloseable {
	
	/**
	 * Write header of the property interface.
	 * 
	 * @param interfaceDoc the configuration class annotation with the documentation of that segment in the Java Property
	 *            file.
	 * @param showDoc true if you also want to show documentation, false if no documentation needs to be shown.
	 */
	void writeInterfaceHeader(PropertyInterfaceDoc interfaceDoc, boolean showDoc);

	/**
	 * Write header of a subclass property interface.
	 * 
	 * @param property the property configuration class annotation
	 * @param showDoc true if you also want to show documentation, false if no documentation needs to be shown.
	 * @return Calculated show-doc boolean based on which items are configured to show documentation, maybe the same as
	 *         the input. This returned boolean MUST be passed in the next call to {@code writeDefaultConfig} the next
	 *         interface.
	 */
	boolean writeSubInterfaceHeader(Property property, boolean showDoc);

	
	/**
	 * Write a method.
	 * 
	 * @param property the configuration method annotation with the documentation of that segment in the Java Property
	 *            file.
	 * @param name the name of the property key
	 * @param value the value of the property, null if the default value(or typical value) needs to be written.
	 * @param showDoc true if you also want to show documentation, false if no documentation needs to be shown.
	 */
	void writeMethod(Property property, String name, String value, boolean showDoc);
	
	/**
	 * Write a Map.
	 * 
	 * @param property the configuration method annotation with the documentation of that segment in the Java Property
	 *            file.
	 * @param mapSubSectionName String containing the subsection name of the Map (without the items).
	 * @param entries map of the items of the map
	 * @param showDoc true if you also want to show documentation, false if no documentation needs to be shown.
	 * @return Calculated show-doc boolean based on which items are configured to show documentation, maybe different
	 *         from the input. This returned boolean MUST be passed in the next call to {@code writeDefaultConfig} for
	 *         the subinterfaces of this map if there are any.
	 */
	boolean writeMap(Property property, String mapSubSectionName, Map<String, String> entries, boolean showDoc);

	/**
	 * Write an empty line.
	 */
	void writeEmptyLine();
	

	/**
	 * Redeclared without "throws Exception", so try-with-resources around a writer needs no catch
	 * block.
	 */
	@Override
	void close();

}
