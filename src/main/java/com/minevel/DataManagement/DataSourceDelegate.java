package com.minevel.DataManagement;

/**
 *
 * DataSourceDelegate interface
 * Used to pass and handle DataRequest callbacks.
 *
 */
public interface DataSourceDelegate {

    //failed - to handle failed data loads
    //dataLoaded - to handle anything that is successful
	public void failed(RequestResponse errorMessage);
	/**
	 * On errors this may first receive cached data, just before failed is called.
	 */
	public void dataLoaded(String xml);
}
