/*
 * Drives the plug-in end to end through the stub Server: each test starts a new server over a
 * temporary folder, loads the plug-in from the test class path, makes Admin an operator and then
 * feeds lines typed as "NAME TEXT". Players and the server print into one shared buffer, which
 * type clears before each batch and then returns, so an assertion sees only what that batch
 * printed. Guest is never made an operator, so every permission check fails for Guest. Calling
 * start again builds a new server over the same folder, so a test can check what the plug-in reads
 * back from its saved config.yml after a restart.
 */
package pp;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Loads the plug-in the way the server does and types as players
class PPMainTest {
	/**
	 * A new folder for each test, so no PIN or lock carries over from one test to the next; the
	 * tests expect the plug-in's config at plugins/PINProtect/config.yml inside it.
	 */
	@TempDir
	File folder;
	/**
	 * Kept across calls to start, so output still gathers here after a restart; type resets it
	 * before each batch.
	 */
	final ByteArrayOutputStream out = new ByteArrayOutputStream();
	Server server;

	@BeforeEach
	void start () throws Exception {
		server = new Server(new PrintStream(out, true), folder);
		// The code source is the classes folder or jar that holds the compiled PPMain, and load
		// looks there for plugin.yml.
		server.load(new File(PPMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		// Through the stub Player, an operator passes every permission check, so Admin can do what
		// Guest can't.
		type("op Admin");
	}

	String type (String... lines) {
		// Drops earlier output, including anything printed while start ran.
		out.reset();
		for (String line : lines) {
			server.handle(line);
		}
		return out.toString();
	}

	void assertSays (String text, String output) {
		// On failure the message carries the whole output, to show what was printed instead.
		assertTrue(output.contains(text), text + " not in:\n" + output);
	}

	@Test
	void ppAloneListsTheCommands () {
		String said = type("Guest /pp");
		assertSays("Commands:", said);
		assertSays("/pp insertpuk <PUK>: Insert the PUK if you have forgot the PIN.", said);
	}

	@Test
	void createNeedsPermissionAPinAndNoPinBefore () throws Exception {
		// Guest has no operator flag, so the permission check fails; Admin without a PIN argument
		// gets the usage line instead.
		assertSays("You don't have permission to create the PIN.", type("Guest /pp create 1234"));
		assertSays("/pp create <PIN>: Create the PIN.", type("Admin /pp create"));
		assertSays("The PIN has been created!", type("Admin /pp create 1234"));
		// The PIN is written to disk at once, as the quoted YAML string '1234'.
		assertSays("PIN: '1234'", Files.readString(folder.toPath().resolve("plugins/PINProtect/config.yml")));
		assertSays("The PIN already exists!", type("Admin /pp create 5678"));
	}

	@Test
	void deleteNeedsAPin () {
		assertSays("The PIN doesn't exist!", type("Admin /pp delete 1234"));
		type("Admin /pp create 1234");
		assertSays("The PIN has been deleted!", type("Admin /pp delete 1234"));
		// Deleting the PIN lets a later create succeed.
		assertSays("The PIN has been created!", type("Admin /pp create 5678"));
	}

	@Test
	void changeNeedsTheOldPin () {
		type("Admin /pp create 1234");
		assertSays("Wrong PIN!", type("Admin /pp change 9999 5678"));
		assertSays("The PIN has been changed!", type("Admin /pp change 1234 5678"));
		// After the change, the old PIN is refused.
		assertSays("Wrong PIN!", type("Admin /pp insert 1234"));
	}

	@Test
	void lockAndUnlockACommand () {
		assertSays("The command /gamemode has been locked!", type("Admin /pp lock /gamemode"));
		assertSays("The command /gamemode already exists!", type("Admin /pp lock /gamemode"));
		assertSays("The command /gamemode has been unlocked!", type("Admin /pp unlock /gamemode"));
		assertSays("The command /gamemode doesn't exist!", type("Admin /pp unlock /gamemode"));
	}

	@Test
	void lockAndUnlockAWord () {
		assertSays("The word secret has been locked!", type("Admin /pp lockword secret"));
		assertSays("The word secret already exists!", type("Admin /pp lockword secret"));
		assertSays("The word secret has been unlocked!", type("Admin /pp unlockword secret"));
		assertSays("The word secret doesn't exist!", type("Admin /pp unlockword secret"));
	}

	@Test
	void listShowsBothLists () {
		String said = type("Admin /pp lock /gamemode", "Admin /pp lock /op", "Admin /pp lockword secret", "Admin /pp list");
		assertSays("Locked commands: (2): [/gamemode, /op]", said);
		assertSays("Locked words: (1): [secret]", said);
	}

	@Test
	void aboutShowsTheVersion () {
		assertSays("Version: 1.1", type("Guest /pp about"));
	}

	@Test
	void aLockedCommandIsStoppedOnceAPinExists () {
		type("Admin /pp lock /gamemode");
		// While no PIN exists, a locked command still goes through and the server logs it.
		assertSays("Guest issued server command: /gamemode", type("Guest /gamemode"));
		type("Admin /pp create 1234");
		// Arguments after the command and a change of case are still caught.
		for (String command : new String[] {"/gamemode", "/gamemode creative", "/GameMode creative"}) {
			String said = type("Guest " + command);
			assertFalse(said.contains("issued server command"), said);
			assertSays("This command is protected from PIN. Insert it with /pp insert <PIN>.", said);
		}
		// A longer name that only begins with the locked one is not caught.
		assertSays("Guest issued server command: /gamemodes", type("Guest /gamemodes"));
	}

	@Test
	void insertReplaysTheStoppedCommand () {
		type("Admin /pp create 1234", "Admin /pp lock /gamemode", "Guest /gamemode creative");
		assertSays("Wrong PIN!", type("Guest /pp insert 9999"));
		String said = type("Guest /pp insert 1234");
		// The right PIN runs the stopped command, arguments included, as Guest.
		assertSays("Guest issued server command: /gamemode creative", said);
		assertSays("Correct PIN! The PIN will be reactived within 1 minute.", said);
	}

	@Test
	void aLockedWordIsStoppedThenReplayed () {
		type("Admin /pp create 1234", "Admin /pp lockword secret");
		assertSays("<Guest> hello", type("Guest hello"));
		// Matching ignores case, so SECRET is caught.
		assertSays("This word is protected from PIN.", type("Guest a SECRET"));
		String said = type("Guest my secret word");
		// A stopped chat line is not broadcast.
		assertFalse(said.contains("<Guest>"), said);
		assertSays("This word is protected from PIN.", said);
		// The right PIN releases the held chat line unchanged.
		assertSays("<Guest> my secret word", type("Guest /pp insert 1234"));
	}

	@Test
	void theCommandIsStoppedAgainAfterAMinute () {
		// The second /gamemode goes through because the PIN was just inserted.
		type("Admin /pp create 1234", "Admin /pp lock /gamemode", "Guest /gamemode", "Guest /pp insert 1234", "Guest /gamemode");
		// 61 * 20 = 1220 ticks make 61 seconds at 20 ticks a second; at tick 800, 40 seconds in,
		// the command still goes through, and once the loop ends the protection is back.
		for (int tick = 0; tick < 61 * 20; tick++) {
			server.getScheduler().tick();
			if (tick == 40 * 20) {
				assertSays("Guest issued server command: /gamemode", type("Guest /gamemode"));
			}
		}
		assertSays("This command is protected from PIN.", type("Guest /gamemode"));
	}

	@Test
	void insertpukShowsThePinWhenThePukIsRight () throws Exception {
		assertSays("The PUK doesn't exist!", type("Guest /pp insertpuk 4321"));
		type("Admin /pp create 1234");
		Path config = folder.toPath().resolve("plugins/PINProtect/config.yml");
		// After create the saved file holds PUK: '', and start reloads the file, so the plug-in
		// then reads 4321.
		Files.writeString(config, Files.readString(config).replace("PUK: ''", "PUK: '4321'"));
		start();
		assertSays("Wrong PUK!", type("Guest /pp insertpuk 9999"));
		assertSays("PIN: 1234", type("Guest /pp insertpuk 4321"));
	}

	@Test
	void aSecondServerKeepsThePinAndTheLists () throws Exception {
		type("Admin /pp create 1234", "Admin /pp lock /gamemode", "Admin /pp lockword secret");
		// A restart over the same folder, so the lists and the blocking below can only come from
		// the saved config.
		start();
		String said = type("Admin /pp list");
		assertSays("Locked commands: (1): [/gamemode]", said);
		assertSays("Locked words: (1): [secret]", said);
		assertSays("This command is protected from PIN.", type("Guest /gamemode"));
	}
}
