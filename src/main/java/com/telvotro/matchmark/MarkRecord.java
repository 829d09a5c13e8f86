/*
 * Holds one mark's values as plain fields: the thirteen ScanData columns, which the full
 * constructor sets in column order, three elevation values, and a list of cut barcodes. The scalar
 * fields each have a getter and a setter. The cut list is changed only through addCut and
 * removeCut. The no-argument constructor keeps the defaults given at each field.
 */
package com.telvotro.matchmark;

import java.util.ArrayList;

/*
 * One match mark: its ScanData row, its elevation and the cut barcodes added to it
 */

public class MarkRecord 
{
	// -1 means no barcode yet, not known to the app, no type yet and no user
	private int markId = -1;
	private int status = -1;
	private int pixelX = 0;
	private int pixelY = 0;
	private int typeId = -1;
	private int userId = -1;
	/**
	 * Text fields start as empty strings rather than null, so their getters return non-null text
	 * until the constructor or a setter is given null.
	 */
	private String serialNo = "";
	private String sealNo = "";
	private int creatorId = -1;
	private String plotId = "";
	private String timestamp = "";
	private String timestampW = "";
	/**
	 * Weight stays 0 until it is set; it is the full constructor's last argument.
	 */
	private float weight = 0;
	
	// Elevation fields: PLOTID, X and Y
	private String elevationId = "";
	/**
	 * The full constructor leaves the three elevation fields at these defaults; only their setters
	 * change them.
	 */
	private int elevationX = 0;
	private int elevationY = 0;
	
	// Cut barcodes
	private ArrayList<Integer> cuts = new ArrayList<Integer>();
	
	// Constructor
	public MarkRecord() {}
	
	// Constructor taking the ScanData columns in order, ATNID to Weight
	public MarkRecord(int markId, int status, int pixelX, int pixelY, int typeId, int userId,
					  String serialNo, String sealNo, int creatorId, String plotId, String timestamp, String timestampW, float weight)
	{
		// Every argument is stored as given, with no check, and the cuts list stays empty.
		this.markId = markId;
		this.status = status;
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.typeId = typeId;
		this.userId = userId;
		this.serialNo = serialNo;
		this.sealNo = sealNo;
		this.creatorId = creatorId;
		this.plotId = plotId;
		this.timestamp = timestamp;
		this.timestampW = timestampW;
		this.weight = weight;
	}
	
	// Add a cut barcode
	public void addCut(int cut)
	{
		// Appends in order with no duplicate check, so a barcode added twice is held twice.
		cuts.add(cut);
	}
	
	// Remove a cut barcode by its value
	public void removeCut(int cut)
	{
		// Boxing the value selects ArrayList.remove(Object), which drops the first equal entry.
		// Without it, remove(int) would treat 3 as an index and drop the fourth entry instead of
		// barcode 3. A value not in the list leaves it unchanged, and only one copy of a duplicate
		// goes.
		cuts.remove(Integer.valueOf(cut));
	}

	public int getMarkId() { return markId; }
	public void setMarkId(int markId) { this.markId = markId; }

	public int getStatus() { return status; }
	public void setStatus(int status) { this.status = status; }

	public int getPixelX() { return pixelX; }
	public void setPixelX(int pixelX) { this.pixelX = pixelX; }

	public int getPixelY() { return pixelY; }
	public void setPixelY(int pixelY) { this.pixelY = pixelY; }

	public int getTypeId() { return typeId; }
	public void setTypeId(int typeId) { this.typeId = typeId; }

	public int getUserId() { return userId; }
	public void setUserId(int userId) { this.userId = userId; }

	public String getSerialNo() { return serialNo; }
	public void setSerialNo(String serialNo) { this.serialNo = serialNo; }

	public String getSealNo() { return sealNo; }
	public void setSealNo(String sealNo) { this.sealNo = sealNo; }

	public int getCreatorId() { return creatorId; }
	public void setCreatorId(int creatorId) { this.creatorId = creatorId; }

	public String getPlotId() { return plotId; }
	public void setPlotId(String plotId) { this.plotId = plotId; }

	public String getTimestamp() { return timestamp; }
	public void setTimestamp(String timestamp) { this.timestamp = timestamp; }

	public String getTimestampW() { return timestampW; }
	public void setTimestampW(String timestampW) { this.timestampW = timestampW; }

	public float getWeight() { return weight; }
	public void setWeight(float weight) { this.weight = weight; }

	public String getElevationId() { return elevationId; }
	public void setElevationId(String elevationId) { this.elevationId = elevationId; }

	public int getElevationX() { return elevationX; }
	public void setElevationX(int elevationX) { this.elevationX = elevationX; }

	public int getElevationY() { return elevationY; }
	public void setElevationY(int elevationY) { this.elevationY = elevationY; }
}
