package telvetro.vtk.enums;

import com.lorratec.log.factory.resolver.enums.LoggerSubCategory;

/**
 * This enum contains the {@link LoggerSubCategory} for the sub-categories within the top category
 * vtk. Currently the following loggers are supported for vtk:
 * - {@link #VTK_CACHE},
 * - {@link #VTK_IMPORT},
 * - {@link #VTK}
 *
 */
public enum VtkLoggerSubCategory implements LoggerSubCategory {
	/**
	 * Logger to track vtk cache issues when working with vtkObjects.
	 */
	VTK_CACHE("vtk.cache"),

	/**
	 * Logger to track import issues when working with vtk data.
	 */
	VTK_IMPORT("vtk.import"),

	/**
	 * Parent logger for {@link #VTK_CACHE} and {@link #VTK_IMPORT}, only tracking information about vtk in general.
	 */
	VTK("vtk");
	
	/**
	 * Set once by the constructor and never reassigned; each constant keeps the dotted name passed
	 * to it.
	 */
	private String subCategoryName;
	
	/**
	 * Configures the given sub-category with the provided name.
	 * @param loggerName The logger name of this sub-category implementation.
	 */
	VtkLoggerSubCategory(String loggerName){
		this.subCategoryName = loggerName;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getSubCategoryName(){
		// The name is dotted so that "vtk.cache" and "vtk.import" sit below "vtk" in the logger
		// hierarchy.
		return this.subCategoryName;
	}
}
