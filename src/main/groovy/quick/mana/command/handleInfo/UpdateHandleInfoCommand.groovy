/*
 * The edited name and url of handle id; neither may be blank.
 */
package quick.mana.command.handleInfo

import javax.validation.constraints.NotBlank

class UpdateHandleInfoCommand {
    Long id
    @NotBlank
    String name
    @NotBlank
    String url
}
