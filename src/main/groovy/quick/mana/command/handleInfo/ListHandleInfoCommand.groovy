package quick.mana.command.handleInfo

import com.xst.golddata.command.BaseCommand

/**
 * A page of handles, filtered by substrings of name and url.
 */
class ListHandleInfoCommand extends BaseCommand {
    String name
    String url
}
