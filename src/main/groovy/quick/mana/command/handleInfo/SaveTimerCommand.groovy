package quick.mana.command.handleInfo

/**
 * The cron of a handle's timer; an empty or invalid one leaves the handle unscheduled.
 */
class SaveTimerCommand {
    Long id
    String cron
}
