/*
 * The code of a new text; a blank code fails validation.
 */
package quick.mana.command.i18n

import javax.validation.constraints.NotBlank

class AddI18nCommand {
    @NotBlank
    String code
}
