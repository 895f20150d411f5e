package quick

/**
 * The controllers' theme service; they call nothing of it yet.
 */
class ThemeService {
}
