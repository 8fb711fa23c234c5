package mellevex.util;

/**
 * What a command run by Helper.runCommandEx gave: its exit code, output and error output.
 */
public class RunCommandResult
{
	private int exitCode;
	private String output;
	private String error;

	public RunCommandResult(int exitCode, String output, String error)
	{
		this.exitCode = exitCode;
		this.output = output;
		this.error = error;
	}

	public int getExitCode()
	{
		return exitCode;
	}

	public String getOutput()
	{
		return output;
	}

	public String getError()
	{
		return error;
	}
}
