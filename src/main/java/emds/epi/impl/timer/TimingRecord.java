/*
 * Serializable pair of a timing and its description, keyed by the string form of the description's
 * QName, which includes the namespace in braces when one is set.
 */
package emds.epi.impl.timer;

import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;

import java.io.Serializable;

/**
 * holds a timing and its description, identified by the string form of the
 * qname identifier
 */
public class TimingRecord implements Serializable
{

    private static final long serialVersionUID = 1L;

    private Timing timing;
    private TimingDesc desc;
    private String identifier;

    /**
     * Leaves timing, description and identifier null.
     */
    public TimingRecord()
    {
    }

    public TimingRecord(Timing timing, TimingDesc desc)
    {
        super();
        this.timing = timing;
        this.desc = desc;
        // The identifier is fixed here; later calls to setDesc do not update it.
        identifier = desc.getIdentifier().toString();
    }

    public Timing getTiming()
    {
        return timing;
    }

    public void setTiming(Timing timing)
    {
        this.timing = timing;
    }

    public TimingDesc getDesc()
    {
        return desc;
    }

    public void setDesc(TimingDesc desc)
    {
        this.desc = desc;
    }

    
    
    public String getIdentifier()
    {
        return identifier;
    }

    public void setIdentifier(String identifier)
    {
        this.identifier = identifier;
    }
}
