package lorratec.em.image;

import java.util.Vector;

/**
 * Class that parse a part of the 2D image, and return the list of packets to send.
 */
public class J2KParser {
	/**
	 * Packet states that packetState can hold; only these two are ever assigned here.
	 */
	private static final int STATE_NOT_REQUESTED = 0;
	private static final int STATE_SENT = 3;

	//Packet progression in J2K_block file ?
	// true if resolution progressive, false if component progressive
	boolean RES_HRCH=true;

	//Packet progression in J2K_block file ?
	// true if component progressive, false if resolution progressive
	boolean CMP_HRCH=true;

	// that will be our index
	J2KIndexFile index = null;

	// State of packets for the progressive transmission
	int[] packetState = null;

	//If headers have been sent to client (or in progress)
	boolean[] tileHeaderSent = null;

	//Temporarily stock the packets to send to client:
	J2KPacket[] toSend = null;

	/**
	 * Creates a parser object
	 * @param index an openned and fully parsed index
	 */
	public J2KParser(J2KIndexFile index) {
		this.index = index;
		initState();
	}

	// initialises packet and file state
	private void initState() {
		// init State table
		int i;
		// One slot per tile. The parser only allocates these headers; it never reads or sets them.
		int nbTiles = index.nbXtiles * index.nbYTiles;
		packetState = new int[index.nbPackets];
		for (i = 0; i < packetState.length; i++)
			packetState[i] = STATE_NOT_REQUESTED;

		tileHeaderSent = new boolean[nbTiles];
		for (i = 0; i < tileHeaderSent.length; i++)
			tileHeaderSent[i] = false;

		toSend = new J2KPacket[index.nbPackets];
	}

	/** METHODE parse: processes the request and gives the packets to send
	 @param requestedPackets the packets to send (return result)
	 @param request the request describing the region and the packets to send to user
	 @param remember will we remember that we sent these packets ?
	 */
	public void parse(Vector/*J2KPacket*/ requestedPackets, J2KRequest request, boolean remember) {
		// The whole image is used when the request has no region. This writes into the caller's
		// request object.
		if (request.coord == null) // no region given: whole image
			request.coord = new RegionCoord(0,0,index.imageWidth,index.imageHeight);
		J2KPrecROI precROI = coord2Prec(request.coord);
		packets_request(requestedPackets, precROI, request,remember);
	}

	/**
	 * Converts the RegionCoord to precinct coordinates
	 */
	J2KPrecROI coord2Prec(RegionCoord coord) {
		//Input info
		int W = index.imageWidth;
		int H = index.imageHeight;
		int Nprx = index.nbXtiles * index.tileNbXPrecincts;
		int Npry = index.nbYTiles * index.tileNbYPrecincts;

		//In case it's the complete resolution, co is not fully filled
		// correct this by the max of image:
		if (coord.x0 <0) coord.x0 = 0;
		if (coord.y0 <0) coord.y0 = 0;
		// -1 on x1 or y1 means up to the last pixel.
		if ((coord.x1 >= W) || (coord.x1 == -1)) coord.x1 = W-1;
		if ((coord.y1 >= H) || (coord.y1 == -1)) coord.y1 = H-1;

		//Side effect: modify the RegionCoord (to get precinct size limits)
		coord.x0 = ((int)Math.floor((double)coord.x0 * Nprx/W))*(W/Nprx);
		coord.y0 = ((int)Math.floor((double)coord.y0 * Npry/H))*(H/Npry);
		coord.x1 = Math.min(((int)Math.ceil((double)coord.x1 *Nprx/W))*(W/Nprx), W-1);
		coord.y1 = Math.min(((int)Math.ceil((double)coord.y1 *Npry/H))*(H/Npry), H-1);

		// Precinct indices run row-major over the whole image, with Nprx precincts per row across
		// every tile. For example, column 1 of row 2 with Nprx=4 is index 1+2*4=9.
		J2KPrecROI Prec_ROI = new J2KPrecROI();
		// Determination of the ROI in packet coordinates:
		Prec_ROI.TL = coord.x0 * Nprx/W + (coord.y0 * Npry/H) * Nprx;
		Prec_ROI.BL = coord.x0 * Nprx/W + (coord.y1 * Npry/H-1) * Nprx;
		Prec_ROI.TR = coord.x1 * Nprx/W + coord.y0 * Npry/H * Nprx;
		Prec_ROI.BR = coord.x1 * Nprx/W + coord.y1 * Npry/H * Nprx;

		return Prec_ROI;
	}

/**
   Determines what are the packets to read in order to get the RegionCoord (in precinct coordinates) and do the reply
 */
	private void packets_request(Vector/*J2KPacket*/ requestedPackets,
								 J2KPrecROI Prec_ROI, J2KRequest request, boolean remember) {
		//Input information
		int Nprx = index.nbXtiles * index.tileNbXPrecincts;
		int Npry = index.nbYTiles * index.tileNbYPrecincts;
		int t = request.tile;
		int c = request.comp;
		int r = request.res;
		int l = request.layer;

		// conditions for loop
		int start_line = Prec_ROI.TL;	//	Are we concerned by this line ?
		// dx is the column span of the region, so a packet belongs to it only when its PG lies
		// within dx of the start of its own row.
		int dx = Prec_ROI.TR - Prec_ROI.TL;	// length of the part of the line to process
		int yoff = Prec_ROI.TL / Nprx;
		int xoff = Prec_ROI.TL % Nprx;  // decalage for the precinct numbering

		// The request and the packet selection:
		boolean c1 = (t==-1);		//----Tile
		boolean c2 = (c==-1);		//----Component
		boolean c3 = (l==-1);		//----Layer
		// A resolution equal to nbResolutions is treated the same as -1, meaning all resolutions.
		boolean c4 = ((r==-1) || (r==index.nbResolutions));//----Resolution

		// A packet must pass every filter: tile, component, layer, resolution, PG range, and not
		// yet being marked sent. With remember=false, the same packets can be returned again on
		// later calls.
		for (int p = 0; p < index.nbPackets; p++) {
			// test to know if packet can be sent:
			if ( (index.packets[p].tile == t || c1) // requested tile
				 //*** CLASSIC CASE ***
				 && ( (index.packets[p].component == 0 && CMP_HRCH) // packet related to joined component (ie 0)
					  || (index.packets[p].component == c || c2) )// client requested all components or exact component
				 && (index.packets[p].layer <= l || c3) //packet is valid in client request

				 // -------- NOW, TESTS CONCERNING THE RESOLUTION or COMPONENTS -----
				 // not true that we will send this packet if above a given resolution
				 //  OR we dont care of resolution
				 && ( ( index.packets[p].resolution <= r && RES_HRCH) // if resolution is 5   and request is 6
					  // the resolution will be  2 by 2.
					  || ( index.packets[p].resolution == r && !RES_HRCH) //if not resolution
					  || c4 )   // all resolutions

				 && (index.packets[p].PG >= Prec_ROI.TL) && (index.packets[p].PG <= Prec_ROI.BR)// considere an anticipation
				 && (packetState[p] != STATE_SENT) // requires is only if  not already sent
				 ) {
				// Determines the first packet of next line
				start_line = Prec_ROI.TL + (int)java.lang.Math.floor((index.packets[p].PG - Prec_ROI.TL) / Nprx) * Nprx;
				// in case it is target, we will send it
				if ( (index.packets[p].PG >= start_line ) && (index.packets[p].PG <= start_line + dx  ) ) {
					// We want to know if it is considered an anticipation or the region
					// calculation of position of the system and reports the ROI
					int ipx = index.packets[p].PG % Nprx;
					int ipy = index.packets[p].PG / Nprx;
					int ipy_roi = ipy - yoff; // modite position to start from 0,0
					int ipx_roi = ipx - xoff; // modite position to start from 0,0

					// We remember that the packet will be sent
					if (remember) packetState[p] = STATE_SENT;
					requestedPackets.addElement(index.packets[p]);
				}
			}
		}
	}


	/******* CLEANING ****************/
	public void finish() {
		// Releases the state and calls finish on each queued packet. The parser must not be used
		// after this.
		packetState = null;
		tileHeaderSent = null;
		if (toSend != null)
			for (int i = 0; i < toSend.length; i++) {
				if (toSend[i] != null)
					toSend[i].finish();
				toSend[i] = null;
			}
		toSend = null;
	}

	/************ INNER STRUCTURE DESCRIBING THE ROI in PRECINCT COORDINATES  ***/
	private static class J2KPrecROI {
		int TL;
		int TR;
		int BL;
		int BR;
		public String toString() {
			return "J2KPrecROI TL="+TL+" - TR="+TR+" - BL="+BL+" - BR="+BR;
		}
	}
}
