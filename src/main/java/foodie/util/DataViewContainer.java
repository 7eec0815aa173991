/*
 * Contract for objects that can redraw their data view on request.
 */
package foodie.util;

public interface DataViewContainer {
	abstract public void refreshDataView() ;

}
