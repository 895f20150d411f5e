/*
 * Form fields of a new handle; name and url must not be blank.
 */
package quick.mana.command.handleInfo

import javax.validation.constraints.NotBlank

class AddHandleInfoCommand {
    @NotBlank
    String name
    @NotBlank
    String url
}
