// Stand-in game: prints the launcher argument it was given and exits.
public class Game {

	public static void main(String[] args) {
		System.out.println("Stand-in game started with: " + String.join(" ", args));
	}

}
