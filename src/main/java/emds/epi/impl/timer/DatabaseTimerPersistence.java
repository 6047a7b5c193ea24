/*
 * Stores timer records and business calendars through the Hibernate session that the current
 * runtime context holds under the key HIBERNATE, so every method that touches the session needs an
 * active context with that object. A timer record pairs a QName key with a TimingDesc and the
 * Timing in serialized form. saveTiming and updateTimingState flush at once, while deleteTiming,
 * saveCalendar's final save and deleteCalendar leave the write to the session's next flush.
 * Records read back are evicted, so later changes to returned objects are not tracked by the
 * session. Any exception from the session work is rethrown wrapped in a TechnicalException.
 */
package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.timer.Timing;
import emds.epi.decl.server.timer.TimingDesc;
import emds.epi.decl.server.timer.monitor.data.BusinessCalendar;
import emds.epi.decl.server.timer.monitor.data.CalendarInfo;
import emds.epi.impl.context.RuntimeContext;
import emds.util.hibernate.HibernateObjectAdjustMent;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;

public class DatabaseTimerPersistence implements TimingPersistence
{
	
		
	/**
	 * Builds a fresh record whose assignTiming serializes the Timing into bytes. A Timing that
	 * cannot be serialized fails there, and that TechnicalException reaches the caller wrapped in
	 * a second one by the catch below.
	 */
	public void saveTiming(QName identifier,Timing timing,TimingDesc desc) throws EpiBaseException
	{
		Session session = null;
		PersistentTimerRecord record = new PersistentTimerRecord();
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			record.setIdentifier(identifier);
			record.setTimingDesc(desc);
			record.assignTiming(timing);
			session.saveOrUpdate(record);
			session.flush();
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
	}
	
	/**
	 * Changes only the paused flag of the stored description. For an unknown identifier get
	 * returns null, and the resulting NullPointerException surfaces as a TechnicalException.
	 */
	public void updateTimingState(QName identifier, boolean paused) throws EpiBaseException
	{
		Session session = null;
		PersistentTimerRecord record = null;
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			record = session.get(PersistentTimerRecord.class, identifier);
			record.getTimingDesc().setPaused(paused);
			session.saveOrUpdate(record);
			session.flush();
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
		
	}
	
	/**
	 * An unknown identifier is silently ignored. No flush happens here, so the row goes only when
	 * the session is next flushed or committed.
	 */
	public void deleteTiming(QName identifier) throws EpiBaseException
	{
		Session session = null;
		PersistentTimerRecord record = null;
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			record = session.get(PersistentTimerRecord.class, identifier);
			if(record != null)
			{
				session.delete(record);
			}
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
	}
	
	/**
	 * Returns null for an unknown identifier. Otherwise the record is detached and its stored
	 * bytes are deserialized into a new Timing object, independent of the session.
	 */
	public Timing loadTiming(QName identifier) throws EpiBaseException
	{
		Session session = null;
		PersistentTimerRecord record = null;
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			record = session.get(PersistentTimerRecord.class, identifier);
                        if(record == null) {
                            return null;
                        }
			session.evict(record);                        
			return record.readTiming();
                        
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
	}
	
	/**
	 * The key is set on the description after eviction, so the caller gets a description carrying
	 * its identifier.
	 */
	public TimingDesc getTimingDescription(QName identifier) throws EpiBaseException
	{
		Session session = null;
		PersistentTimerRecord record = null;
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			record = session.get(PersistentTimerRecord.class, identifier);
                        if(record == null) {
                            return null;
                        }
			session.evict(record);
			record.getTimingDesc().setIdentifier(identifier);
			return record.getTimingDesc();
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
	}
	
	/**
	 * Loads every timer record and filters in memory. A record is kept when the namespace URI of
	 * its identifier starts with the scenario string, so scenario "urn:a" matches both "urn:a" and
	 * "urn:ab". A null scenario fails in startsWith and becomes a TechnicalException.
	 */
	public List<TimingDesc> listTimings(String scenario) throws EpiBaseException
	{
		Session session = null;
		Query query = null;
		List<TimingDesc> result = new ArrayList<TimingDesc>();
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			query = session.createQuery("from " + PersistentTimerRecord.class.getCanonicalName());
			List<PersistentTimerRecord> data = query.list();
			for(PersistentTimerRecord record : data)
			{
				QName id = record.getIdentifier();
				if(id.getNamespaceURI().startsWith(scenario))
				{
					record.getTimingDesc().setIdentifier(record.getIdentifier());
					result.add(record.getTimingDesc());
				}
				// Each record is evicted whether or not it was kept, so the session does not go on
				// holding the whole table.
				session.evict(record);
			}
			return result;
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
	}

	/**
	 * Holds no resources of its own, so there is nothing to release.
	 */
	public void shutdown()
	{
	}
	
	public String saveCalendar(BusinessCalendar calendar) throws EpiBaseException
	{
		Session session = null;
			
		try
		{
			
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			BusinessCalendar orig = session.get(BusinessCalendar.class, calendar.getCalendarId());
			// an existing calendar with the same id is replaced
			if(orig != null)
			{
				session.delete(orig);
				// Hibernate orders inserts before deletes at flush time, so the delete is flushed
				// first; otherwise the save below would collide with the old row of the same id.
				session.flush();
			}
			
			session.save(calendar);
			return calendar.getCalendarId();
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
		
	}
	
	/**
	 * Deletes without flushing; the row goes only when the session is later flushed or committed.
	 */
	public void deleteCalendar(BusinessCalendar toDelete) throws EpiBaseException
	{
		Session session = null;
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			
			session.delete(toDelete);
			
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
	}
	
	/**
	 * Uses load, which unlike get does not return null for a missing id. Any exception raised
	 * while the result is processed becomes a TechnicalException.
	 */
	public BusinessCalendar loadCalendar(String calendarID) throws EpiBaseException
	{
		Session session = null;
		BusinessCalendar result = null;
		try
		{
			session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
			result = session.load(BusinessCalendar.class, calendarID);
			
			// We have to remove the Hibernate related content from the calendar
			return (BusinessCalendar)HibernateObjectAdjustMent.removeHibernateDependencies(result);
		}
		catch (Exception e)
		{
			throw new TechnicalException(e, false);
		}
		
	}
        
        /**
         * Reads all CalendarInfo rows with an unrestricted Criteria query. Only TechnicalException
         * is declared because every failure is wrapped into one.
         */
        public List<CalendarInfo> loadCalendarInfo() throws TechnicalException
        {
            Session session = null;
            List<CalendarInfo> result = null;
            try {
                session = RuntimeContext.obtainContext().getContextObject("HIBERNATE", Session.class);
                Criteria crit = session.createCriteria(CalendarInfo.class);
                result = crit.list();
                return (List<CalendarInfo>) HibernateObjectAdjustMent.removeHibernateDependencies(result);
            } catch (Exception e) {
                throw new TechnicalException(e, false);
            }
        }
}
