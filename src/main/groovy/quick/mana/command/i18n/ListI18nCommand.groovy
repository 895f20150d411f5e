package quick.mana.command.i18n

import com.xst.golddata.command.BaseCommand

/**
 * A page of codes, filtered by a keyword over code and content.
 */
class ListI18nCommand extends BaseCommand {
    String keyword
}
