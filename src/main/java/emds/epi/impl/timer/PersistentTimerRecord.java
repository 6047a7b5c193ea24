/*
 * Holds one persisted timer: a QName key, its TimingDesc and the Timing turned into bytes by Java
 * serialization. assignTiming fills the byte array, and readTiming rebuilds a new Timing from it,
 * so the stored bytes and the returned object are separate. Both methods report failures as a
 * TechnicalException with a localized message.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.impl.util.ResourceHelper;
import emds.util.LocalizedStringRepository;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.xml.namespace.QName;

public class PersistentTimerRecord 
{
	private QName identifier;
	private TimingDesc timingDesc;
        /**
         * Stays null until assignTiming or setTiming runs; until then readTiming fails.
         */
        private byte [] timing;

	public PersistentTimerRecord() {
	}
	public QName getIdentifier()
	{
		return identifier;
	}
	public void setIdentifier(QName identifier)
	{
		this.identifier = identifier;
	}
	public TimingDesc getTimingDesc()
	{
		return timingDesc;
	}
	public void setTimingDesc(TimingDesc timingDesc)
	{
		this.timingDesc = timingDesc;
	}
	public byte[] getTiming()
	{
		return timing;
	}
	public void setTiming(byte[] timing)
	{
		this.timing = timing;
	}
	public void assignTiming(Timing timingRecord) throws EpiBaseException
	{
		ByteArrayOutputStream bOut = null;
		ObjectOutputStream oOut = null;
		try
		{
			bOut = new ByteArrayOutputStream();
			oOut = new ObjectOutputStream(bOut);
			oOut.writeObject(timingRecord);
			timing = bOut.toByteArray();
		}
		catch (IOException e)
		{
                            // A Timing that is not serializable lands here, because
                            // NotSerializableException is an IOException.
                            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_serialize_timing_record"),e, false);
                    
		}
		finally 
		{
			ResourceHelper.close(oOut);
		}
	}
        
   public Timing readTiming() throws EpiBaseException {
       ByteArrayInputStream bIn = null;
       ObjectInputStream oIn = null;
       Timing res = null;
       try
       {
           bIn = new ByteArrayInputStream(this.timing);
           oIn = new ObjectInputStream(bIn);
           // Bytes holding some other type fail the cast with ClassCastException, which, like any
           // read failure, becomes a TechnicalException.
           res = (Timing) oIn.readObject();
        }
        catch (Exception e)
        {
            throw new TechnicalException(LocalizedStringRepository.get("exception.failed_to_de-serialize_timing_record"), e, false);
        }
        finally 
        {
            ResourceHelper.close(oIn);
        }
        return res;
   }

	
}
