/*
 * Holds one error result as plain mutable fields: whether it is fatal, the command it relates to,
 * and a status code.
 */
package com.mivivio.prime.pump.settings.firmwareUpdate;

public class ErrorCondition {
    private boolean fatalError = false;
    private int     command;
    /**
     * The unexpectedCommand default is always overwritten by the only constructor.
     */
    private int     fatalErrorStatus = OtapSupport.OtapStatus.unexpectedCommand.val();

    public ErrorCondition( boolean fatalError, int command, int fatalErrorStatus ) {
        setFatalError( fatalError );
        setCommand( command );
        setFatalErrorStatus( fatalErrorStatus );
    }

    public boolean isFatalError() {
        return fatalError;
    }

    public void setFatalError( boolean fatalError ) {
        this.fatalError = fatalError;
    }

    public int getCommand() {
        return command;
    }

    public void setCommand( int command ) {
        this.command = command;
    }

    public int getFatalErrorStatus() {
        return fatalErrorStatus;
    }

    public void setFatalErrorStatus( int fatalErrorStatus ) {
        this.fatalErrorStatus = fatalErrorStatus;
    }
}
