/*
 * Keeps timings in memory in a map keyed by QName. Every change takes effect at once and registers
 * a TransactionAdapter with the current runtime context, whose rollback restores the earlier
 * state, so writes need an active context. All timing methods except shutdown are synchronized on
 * the instance. The calendar methods store nothing: saving and loading a calendar return null, and
 * the calendar list is always empty.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * simple volatile persistence for timings
 */
public class VolatileTimerPersistence implements TimingPersistence
{

    /**
     * Guarded by this instance's monitor, which the synchronized methods and the rollback
     * callbacks lock.
     */
    private Map<QName, TimingRecord> timings;

    /**
     * Nested record that shadows the package-level TimingRecord inside this class; it keeps no
     * identifier.
     */
    private class TimingRecord
    {
        private Timing timing;

        private TimingDesc desc;

        public TimingRecord(Timing timing, TimingDesc desc)
        {
            super();
            this.timing = timing;
            this.desc = desc;
        }

        public Timing getTiming()
        {
            return timing;
        }

        public TimingDesc getDesc()
        {
            return desc;
        }
    }

    /**
     * constructor
     */
    public VolatileTimerPersistence()
    {
        timings = new HashMap<QName, TimingRecord>();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void saveTiming(QName identifier, Timing timing, TimingDesc desc) throws EpiBaseException
    {
        
        // The previous record is captured so that rollback can put it back.
        final TimingRecord actualValue = timings.get(identifier);        
        
        // A null timing stores nothing and registers no rollback.
        if (timing != null){
            
            timings.put(identifier, new TimingRecord(timing, desc));
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
            {
                @Override
                public void rollback()
                {
                    // Rollback runs later, outside the synchronized method, so it takes the
                    // instance lock itself.
                    synchronized (VolatileTimerPersistence.this)
                    {
                        // A replaced record is restored; a timing that was new is removed again.
                        if(actualValue!=null){
                            
                            timings.put(identifier, actualValue);
                        } else {
                            
                            timings.remove(identifier);
                        }
                    }
                }                
            });
        }
    }

    @Override
    public synchronized void updateTimingState(QName identifier, boolean paused) throws EpiBaseException
    {
        
        final TimingRecord timingRecord = timings.get(identifier);        
        
        if(timingRecord != null){
            
            // The paused flag changes on the stored description object itself, so anyone holding
            // that description sees the change right away.
            final boolean actVal = timingRecord.getDesc().isPaused();
            timingRecord.getDesc().setPaused(paused);
            
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
            {
                @Override
                public void rollback()
                {
                    timingRecord.getDesc().setPaused(actVal);
                }                
            });            
        }                
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void deleteTiming(QName identifier) throws EpiBaseException
    {
        final TimingRecord timingRecord = timings.get(identifier);
        
        // An unknown identifier is ignored and registers no rollback.
        if(timingRecord!=null){
            
            timings.remove(identifier);
            RuntimeContext.obtainContext().registerMember(new TransactionAdapter()
            {
                @Override
                public void rollback()
                {
                    synchronized (VolatileTimerPersistence.this)
                    {
                        // Rollback puts back the same record object that was removed.
                        timings.put(identifier, timingRecord);
                    }
                }                
            });
        }             
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized Timing loadTiming(QName identifier) throws EpiBaseException
    {
        TimingRecord timingRecord = timings.get(identifier);
        if (timingRecord != null)
            return timingRecord.getTiming();

        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized List<TimingDesc> listTimings(String scenario) throws EpiBaseException
    {
        List<TimingDesc> timingInfos = new ArrayList<TimingDesc>();

        for (Map.Entry<QName, TimingRecord> entry : timings.entrySet())
        {
            // The scenario has to equal the namespace URI exactly; a null scenario matches nothing
            // and gives an empty list.
            if (entry.getKey().getNamespaceURI().equals(scenario))
                timingInfos.add(entry.getValue().getDesc());
        }
        return timingInfos;
    }

    @Override
    public void shutdown()
    {
        // Clears every timing without taking the lock and registers no rollback.
        timings.clear();

    }

    @Override
    public synchronized TimingDesc getTimingDescription(QName identifier) throws EpiBaseException
    {
        TimingRecord timingRecord = timings.get(identifier);
        if (timingRecord != null)
            return timingRecord.getDesc();

        return null;
    }

    @Override
    public String saveCalendar(BusinessCalendar calendar) throws EpiBaseException
    {
        // No calendars are kept, so saveBusinessCalendar returns null with this store.
        return null;    
    }

    @Override
    public void deleteCalendar(BusinessCalendar toDelete) throws EpiBaseException
    {       
    }

    @Override
    public BusinessCalendar loadCalendar(String calendarID) throws EpiBaseException
    {
        return null;
    }

    @Override
    public List<CalendarInfo> loadCalendarInfo() throws EpiBaseException
    {
        // A new empty list on each call, so callers may change it.
        return new ArrayList<CalendarInfo>();
    }
}
