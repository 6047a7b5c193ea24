package emds.epi.impl.timer;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.context.ContextTransactionMember;

import java.util.ArrayList;
import java.util.List;

import org.quartz.SchedulerException;

/**
 * context transaction member for the timers. if multiple jobs per transaction
 * will be scheduled we can make one transactional action. a singleton for one
 * transaction context.
 */
public class TimerTransactionMember implements ContextTransactionMember
{
    
    /**
     * Jobs registered in this transaction, in registration order, kept so that commit, rollback
     * and close can act on each of them.
     */
    private List<QuartzJobData> handlerList;

    /**
     * special handling: jobs are committed instantly, the transaction is ignored.
     */
    private boolean ignoreTransaction;
    
    public TimerTransactionMember() {
        super();
        handlerList = new ArrayList<QuartzJobData>();
        ignoreTransaction = false;
    }    
    
    /**
     * {@inheritDoc}
     */
    @Override
    public int getTransactionType()
    {
        return 0;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasGlobalVote()
    {
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object getContextObject()
    {
        return this;
    }

    /**
     *  Determines whether the transaction contains jobs, which commit instantly.
     * @return The transaction handling.
     */
    public boolean isIgnoreTransaction() {
        return ignoreTransaction;
    }

    /**
     * Determines whether the transaction contains jobs, which commit instantly.
     * @param ignoreTransaction The transaction handling.
     */
    public void setIgnoreTransaction(boolean ignoreTransaction) {
        this.ignoreTransaction = ignoreTransaction;
    }


    /**
     * registers a job data for this commit
     * @param jobData
     * @throws EpiBaseException 
     * @throws SchedulerException 
     */
    public void addJobData(QuartzJobData jobData) throws EpiBaseException, SchedulerException{

        // Every job is prepared first. In ignore mode it also commits at once, and it is still
        // recorded so close resumes its group.
        jobData.prepareJob();

        if(ignoreTransaction)
            jobData.commitJob();

        handlerList.add(jobData);
    }

    /**
     * Never vetoes the transaction.
     */
    @Override
    public void voteCommit() throws EpiBaseException
    {   
        
    }

    @Override
    public void rollback()
    {
        // In ignore mode the jobs were already committed in addJobData, so there is nothing to
        // undo.
        if(ignoreTransaction)
            return;
        
        for(QuartzJobData data : handlerList){
            data.undoJob();            
            
        }
        
    }

    @Override
    public void commit() throws EpiBaseException
    {
        // Skipped in ignore mode so jobs committed in addJobData are not committed twice.
        if(ignoreTransaction)
            return;
        
        for(QuartzJobData data : handlerList){
            data.commitJob();            
        }        
    }

    @Override
    public void close()
    {
        // Runs after commit or rollback alike. Each job's group, named by its identifier, is
        // resumed, and a failure on one does not stop the others.
        for(QuartzJobData data : handlerList){
            try
            {
                data.getScheduler().resumeJobGroup(data.getIdentifier());
            } catch (SchedulerException e)
            { 
                // failures on resuming the job group are ignored
            }         
        }         
    }

}
