package com.calmeza.deedwriter.pc

import java.io.File
import java.util.concurrent.TimeUnit

// Registers / removes the Windows right-click menu by running the
// Register.ps1 script that ships next to the app, and creates the
// Word Editor shortcuts.
internal object Registration {

    private val script: File get() = File(AppDirs.home, "Register.ps1")

    /** Is the right-click item registered, pointing at exactly this exe? */
    fun isRegistered(exe: File): Boolean {
        for (ext in listOf(".docx", ".pdf")) {
            // Both extensions must exist and name this exe; the comparison ignores case as Windows
            // paths do.
            val cmd = query("$SHELL\\$ext\\shell\\WordEditor\\command", null) ?: return false
            if (!cmd.contains(exe.absolutePath, ignoreCase = true)) return false
        }

        // Leftover DeedWriter entries for .docx mean the registration is not complete.
        if (query("$SHELL\\.docx\\shell\\DeedWriter\\command", null) != null) return false

        // No default value for .docx counts as registered; only one still naming DeedWriter.docx
        // fails.
        val main = query("HKCU\\Software\\Classes\\.docx", null) ?: return true
        return !main.contains("DeedWriter.docx")
    }

    /** The default value of a key or one named value, or null. */
    internal fun query(key: String, value: String?): String? = try {
        val args = mutableListOf("reg.exe", "query", key)
        if (value == null) args += "/ve" else {
            args += "/v"
            args += value
        }

        val p = ProcessBuilder(args).redirectErrorStream(true).start()
        // Reading all output before waitFor drains the pipe, so reg.exe cannot block on a full
        // buffer. If it is still running after 10 s, exitValue throws and the catch turns that
        // into null.
        val out = p.inputStream.bufferedReader().readText()
        p.waitFor(10, TimeUnit.SECONDS)

        // This returns the whole trimmed value line, including name and type, not just the data.
        if (p.exitValue() != 0) null
        else out.lineSequence().firstOrNull { "REG_" in it }?.trim()
    } catch (_: Exception) {
        null
    }

    /** Run Register.ps1. Returns whether it succeeded and its trimmed output. */
    fun run(remove: Boolean, quiet: Boolean): Pair<Boolean, String> {
        val exe = AppDirs.exe
            ?: return false to "Only the installed WordEditor.exe can be registered."

        if (!script.isFile) return false to "Register.ps1 is missing from ${AppDirs.home}."

        return try {
            val args = mutableListOf(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-File",
                script.absolutePath,
                "-Exe",
                exe.absolutePath
            )

            if (remove) args += "-Remove"

            if (quiet) args += "-Quiet"

            val pb = ProcessBuilder(args).redirectErrorStream(true)
            pb.environment()["TEMP"] = AppDirs.tmp.absolutePath
            pb.environment()["TMP"] = AppDirs.tmp.absolutePath

            val p = pb.start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor(60, TimeUnit.SECONDS)

            (p.exitValue() == 0) to out
        } catch (e: Exception) {
            false to (e.message ?: e.toString())
        }
    }

    /**
     * On a daemon thread, register the right-click menu if it is enabled and
     * missing, then create the shortcuts once per machine.
     */
    fun ensureInBackground() {
        val exe = AppDirs.exe ?: return

        Thread({
            if (AppDirs.get("rightClick", "1") == "1" && !isRegistered(exe)) run(false, true)

            ensureShortcutOnce(exe)
        }, "docx-right-click").apply { isDaemon = true }.start()
    }

    const val MSI_MARKER = "installed-by-msi.txt"

    private fun ensureShortcutOnce(exe: File) {
        // The key is per machine, and "pc" is used when COMPUTERNAME is unset.
        val machine = System.getenv("COMPUTERNAME") ?: "pc"
        val key = "shortcut.$machine"

        if (AppDirs.get(key) == "1") return

        // Installed by the MSI: no shortcuts are created here.
        if (File(exe.parentFile, MSI_MARKER).isFile) {
            AppDirs.put(key, "1")
            return
        }

        val (ok, _) = makeShortcuts(exe)

        // The key is set only on success, so a failed attempt is retried on the next launch.
        if (ok) AppDirs.put(key, "1")
    }


    /** Create Word Editor shortcuts on the desktop and in the start menu, or
     *  in [into] when given. Returns success and the created paths or the error. */
    fun makeShortcuts(exe: File, into: File? = null): Pair<Boolean, String> {
        return try {
            val script = "\$ErrorActionPreference='Stop'; " +
                "\$dirs = if (\$env:WE_INTO) { @(\$env:WE_INTO) } else { @([Environment]::GetFolderPath('Desktop'), [Environment]::GetFolderPath('Programs')) }; " +
                "\$sh = New-Object -ComObject WScript.Shell; " +
                "foreach (\$d in \$dirs) { " +
                "if (-not \$d) { continue }; " +
                "\$l = \$sh.CreateShortcut((Join-Path \$d 'Word Editor.lnk')); " +
                "\$l.TargetPath = \$env:WE_EXE; " +
                "\$l.WorkingDirectory = (Split-Path \$env:WE_EXE); " +
                "\$l.IconLocation = \$env:WE_EXE + ',0'; " +
                "\$l.Description = 'Word Editor'; " +
                "\$l.Save(); " +
                "Write-Output (Join-Path \$d 'Word Editor.lnk') }"

            val pb = ProcessBuilder(
                "powershell.exe",
                "-NoProfile",
                "-NonInteractive",
                "-ExecutionPolicy",
                "Bypass",
                "-Command",
                script
            ).redirectErrorStream(true)

            // The exe path goes in through the environment, not the script text, so quotes or
            // spaces in it need no escaping.
            pb.environment()["WE_EXE"] = exe.absolutePath

            if (into != null) pb.environment()["WE_INTO"] = into.absolutePath
            else pb.environment().remove("WE_INTO")

            // Create the folder before TEMP and TMP point at it.
            AppDirs.tmp.mkdirs()

            pb.environment()["TEMP"] = AppDirs.tmp.absolutePath
            pb.environment()["TMP"] = AppDirs.tmp.absolutePath

            val p = pb.start()
            val out = p.inputStream.bufferedReader().readText().trim()
            p.waitFor(60, TimeUnit.SECONDS)
            (p.exitValue() == 0 && out.isNotEmpty()) to out
        } catch (e: Exception) {
            false to (e.message ?: e.toString())
        }
    }

    private const val SHELL = "HKCU\\Software\\Classes\\SystemFileAssociations"
}
