/** MainMenu's screen ids, as Flags.screen holds them. */
public interface MainMenuScreens {
    int MENU = 1;
    int HELP = 2;
    int ABOUT = 3;
    int SETTINGS = 4;
    int GAME = 5;
    int NOTICE = 6;
}
