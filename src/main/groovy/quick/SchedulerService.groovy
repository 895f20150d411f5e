package quick

import org.quartz.Scheduler
import org.quartz.Trigger
import org.quartz.impl.StdSchedulerFactory
import org.quartz.impl.matchers.GroupMatcher

/**
 * The program's one Quartz scheduler and the HandleJob triggers on it, each carrying the id of its
 * handle.
 */
class SchedulerService {

    static Scheduler getScheduler() {
        StdSchedulerFactory.getDefaultScheduler()
    }

    List<Trigger> getSpiderTriggers(Long id) {
        scheduler.getTriggerKeys(GroupMatcher.triggerGroupEquals(HandleJob.simpleName))
                .collect { scheduler.getTrigger(it) }
                .findAll { it != null && it.jobDataMap.get("id") == id }
    }

    void removeSpiderTriggers(Long id) {
        scheduler.unscheduleJobs(getSpiderTriggers(id)*.key)
    }
}
