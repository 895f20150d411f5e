package quick

import com.xst.golddata.CacheManager
import org.quartz.CronScheduleBuilder
import org.quartz.Job
import org.quartz.JobBuilder
import org.quartz.JobDataMap
import org.quartz.JobExecutionContext
import org.quartz.TriggerBuilder
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Requests the url of a handle each time its cron trigger fires, while the handle is enabled.
 */
class HandleJob implements Job {

    static Logger logger = LoggerFactory.getLogger(HandleJob)

    /**
     * Schedules the job on a cron trigger that carries data, and gives its first fire time.
     */
    static Date schedule(String cron, Map data) {
        SchedulerService.scheduler.scheduleJob(JobBuilder.newJob(HandleJob).build(),
                TriggerBuilder.newTrigger().withIdentity(UUID.randomUUID().toString(), HandleJob.simpleName)
                        .usingJobData(new JobDataMap(data)).withSchedule(CronScheduleBuilder.cronSchedule(cron)).build())
    }

    @Override
    void execute(JobExecutionContext context) {
        Long id = context.mergedJobDataMap.get("id") as Long
        String url = CacheManager.handleUrlMap[id]
        if (url) {
            HttpURLConnection conn = new URL(url).openConnection() as HttpURLConnection
            logger.info("handle {} requested {}: {}", id, url, conn.responseCode)
            conn.disconnect()
        }
    }
}
