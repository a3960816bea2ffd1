/*
 * Holds one top-list row: rank, name, vmeter and runs, set once in the constructor; ranks 0 and -1
 * mark header and no-data rows.
 */
package com.renbevan.rommealpin;

public class ToplistData {
	private int position = 0;
	private String name;
	private int vmeter = 0;
	private int runs = 0;
	
	public ToplistData(int position, String name, int vmeter, int runs) {
		this.position = position;
		this.name = name;
		this.vmeter = vmeter;
		this.runs = runs;
	}
	
	public int getPosition() {
		return position;
	}
	
	public String getName() {
		return name;
	}
	
	public int getVertical() {
		return vmeter;
	}
	
	public int getRuns() {
		return runs;
	}
}
