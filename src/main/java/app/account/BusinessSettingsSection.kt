package app.account

/** The dashboard's settings entries and the SettingsClickListener action each opens (Catalog opens the deposit patterns). */
enum class BusinessSettingsSection(val action: Int) {
    Business(5),
    Hoshyar(6),
    Schedule(12),
    Branding(8),
    Notifications(9),
    Account(7),
    Support(1),
    Team(5),
    Profile(11),
    Catalog(-1),
    Deactivate(4),
}
