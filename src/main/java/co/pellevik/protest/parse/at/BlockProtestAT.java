/*
 * Records a block request for one protest. The first request creates a PROTEST_TO_BLOCK row with
 * blocks at 1 and the current user; later requests raise that row's counter. The row's user
 * therefore stays whoever blocked first.
 */
package co.pellevik.protest.parse.at;

import co.pellevik.parse.BLPAsyncTask;
import co.pellevik.parse.BLPCallback;
import co.pellevik.parse.BLPException;
import co.pellevik.parse.BLPObject;
import co.pellevik.parse.BLPQuery;
import co.pellevik.parse.BLParse;
import co.pellevik.protest.parse.ParseUtils;

public class BlockProtestAT extends BLPAsyncTask{
	private String protestId;
	
	public BlockProtestAT(final String protestId, final BLPCallback c){
		super(c);
		this.protestId = protestId;
	}

	@Override
	public void perform() throws BLPException {
		// fetch loads the stored Protest so the new row can point to it; the query below needs
		// only an object built from the id as its match value.
		BLPObject protest = new BLPObject(
				ParseUtils.CLASSNAME_PROTEST, protestId)
		.fetch();
		
		BLPQuery queryProtestToBlock = new BLPQuery(ParseUtils.CLASSNAME_PROTEST_TO_BLOCK);
		queryProtestToBlock.whereEqualTo(ParseUtils.FIELD_PTB_PROTEST,
				new BLPObject(ParseUtils.CLASSNAME_PROTEST, protestId));
		
		BLPObject protestToBlock;
		
		if(queryProtestToBlock.count().intValue() == 0) {
			protestToBlock =
				new BLPObject(ParseUtils.CLASSNAME_PROTEST_TO_BLOCK)
				.put(ParseUtils.FIELD_PTB_PROTEST, protest) 
				.put(ParseUtils.FIELD_PTB_BLOCKS, 1)
				.put(ParseUtils.FIELD_PTB_USER, BLParse.getCurrentUser());
		}
		else{
			// getFirst takes the existing row, and increment raises blocks by one before the save
			// below.
			protestToBlock = queryProtestToBlock.getFirst().increment(ParseUtils.FIELD_PTB_BLOCKS);
		}
		
		protestToBlock.save();
	}
}
