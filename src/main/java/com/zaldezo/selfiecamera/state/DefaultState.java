/*
 * A ListState subtype that adds nothing; the title, enabled flag and click listener all come from
 * ListState.
 */
package com.zaldezo.selfiecamera.state;

public class DefaultState extends ListState {

	public DefaultState() {
		super();
	}

}
