/*
 * Prints each log message and appends it as a record to the "debug" record store; when the MIDlet
 * starts it shows every stored record as a line in a form. The first log() call in a run deletes
 * and recreates the store, clearing earlier messages. startApp opens the store without creating
 * it, so if the store does not exist the form shows the exception text instead.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * MIDlet that shows the messages stored by log().
 */
public final class DebugMidlet extends MIDlet
{
	private Display display;
	/**
	 * Stays non-null after closing, so it only marks that the store was reset this run.
	 */
	private static RecordStore logStore; // "debug" record store holding log messages
	
	public final static void log(String str)
	{
		System.out.println(str);
		
		// On first use, start with an empty store
		if ( null == logStore ) {
			try {	RecordStore.deleteRecordStore( "debug" ); }
			catch (RecordStoreException ex) {}
			
			try {
				logStore = RecordStore.openRecordStore( "debug", true );
				logStore.closeRecordStore();
			} catch (RecordStoreException ex) { ex.printStackTrace(); }
		}
		
		
		try {
			logStore = RecordStore.openRecordStore( "debug", true );
			byte[] data = str.getBytes();
			// The finally close keeps each open matched by a close even if addRecord fails.
			try { logStore.addRecord( data, 0, data.length ); }
			finally { logStore.closeRecordStore(); }
		} catch (RecordStoreException ex) { ex.printStackTrace(); }
	}
	
	public final void startApp()
	{
		display = Display.getDisplay( this );
		
		Form form = new Form( "debug" );
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore( "debug", false );
			RecordEnumeration enu;
			// With no comparator, records may not come back in the order they were added.
			enu = store.enumerateRecords( null, null, false );
			while ( enu.hasNextElement() ) {
				byte[] data = enu.nextRecord();
                                form.append( new String( data ) );
			}
		} catch ( RecordStoreException ex ) { form.append( ex.toString() ); }
		try { if ( store != null ) store.closeRecordStore(); }
		catch ( RecordStoreException ex ) {}
		
		display.setCurrent( form );
	}
	
	public final void pauseApp()
	{
	}
	
	public final void destroyApp( boolean unconditional )
	{
	}
}
