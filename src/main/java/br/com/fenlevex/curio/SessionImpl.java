/*
 * Acts as a use case that is also a session: it opens further use cases with requests addressed to
 * the session's own address instead of 0. Each open reuses the session's Connection when it has
 * one, otherwise it creates a new one for that call. Either way, that Connection is handed to the
 * returned UseCaseImpl. Requests and results receive config.copy(), while field values are read
 * from the session's own config. finish aborts the session and then closes its connection.
 */
package br.com.fenlevex.curio;

import br.com.fenlevex.curio.exception.CurioException;
import br.com.fenlevex.curio.xml.Field;

import io.reactivex.Observable;

import java.io.IOException;

class SessionImpl extends UseCaseImpl implements Session {

    public SessionImpl(CurioConfig piConfig, Integer piAddress, String piCode, String piName,
            Connection connection) {
        super(piConfig, piAddress, piCode, piName, connection);
    }

    /**
     * The connection is null for a session made by the no-argument openSession; each call then
     * gets a fresh Connection, which is not stored back in this session.
     */
    private Connection getCurrentOrCreateConnection() {
        return connection != null ? connection
                : new Connection(config.getServer(), config.getPort(), Integer
                        .parseInt(config.getTimeout()));
    }

    @Override
    public UseCase openUseCase(String piCode, String piName) throws CurioException, IOException {
        Connection conn = getCurrentOrCreateConnection();

        // Addressed to this session's address, unlike ServiceImpl, which addresses its open
        // requests to 0.
        CurioRequestImpl request = new CurioRequestImpl(config.copy(), Connection.RM_EXE_USECASE,
                address, conn);
        Field lFieldIn = request.getMessage().getRootField();
        lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
        lFieldIn.addField("USECASEID", piCode);
        lFieldIn.addField("GUIID", piCode);
        if (config.getChannel() != null && !config.getChannel().isEmpty())
            lFieldIn.addField("CHANNEL", config.getChannel());

        CurioMessage response = request.post();

        Field lFieldOut = response.getRootField();
        // UCID is parsed as in ServiceImpl; a non-numeric value throws NumberFormatException
        // before any use case is built.
        int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());

        // When conn is the session's own, closeConnection on the returned use case closes the same
        // object the session uses.
        return new UseCaseImpl(config.copy(), ucid, piCode, piName, conn);
    }

    @Override
    public UseCase openUseCase(String piCode, String piName, String piObjectID) throws CurioException, IOException {
        Connection conn = getCurrentOrCreateConnection();

        CurioRequestImpl request = new CurioRequestImpl(config.copy(),
                Connection.RM_EXE_USECASE_WITH_PARAM, address, conn);
        Field lFieldIn = request.getMessage().getRootField();
        lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
        lFieldIn.addField("USECASEID", piCode);
        lFieldIn.addField("GUIID", piCode);
        lFieldIn.addField("OBJECTID", piObjectID);
        if (config.getChannel() != null && !config.getChannel().isEmpty())
            lFieldIn.addField("CHANNEL", config.getChannel());

        CurioMessage response = request.post();

        Field lFieldOut = response.getRootField();
        int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());

        return new UseCaseImpl(config.copy(), ucid, piCode, piName, conn);
    }

    @Override
    public Observable<UseCase> rxOpenUseCase(String piCode, String piName) {
        // conn is chosen at call time, so any new Connection is created even if the Observable is
        // never subscribed.
        Connection conn = getCurrentOrCreateConnection();

        CurioRequestImpl request = new CurioRequestImpl(config.copy(), Connection.RM_EXE_USECASE,
                address, conn);
        Field lFieldIn = request.getMessage().getRootField();
        lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
        lFieldIn.addField("USECASEID", piCode);
        lFieldIn.addField("GUIID", piCode);
        if (config.getChannel() != null && !config.getChannel().isEmpty())
            lFieldIn.addField("CHANNEL", config.getChannel());

        return request
                .rxPost()
                .map(response -> {
                    // map turns the reply into a use case sharing conn, as the blocking version
                    // does.
                    Field lFieldOut = response.getRootField();
                    int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
                    return new UseCaseImpl(config.copy(), ucid, piCode, piName, conn);
                });
    }

    @Override
    public Observable<UseCase> rxOpenUseCase(String piCode, String piName, String piObjectID) {
        // Mirrors the three-argument openUseCase with the post deferred to subscription.
        Connection conn = getCurrentOrCreateConnection();

        CurioRequestImpl request = new CurioRequestImpl(config.copy(),
                Connection.RM_EXE_USECASE_WITH_PARAM, address, conn);
        Field lFieldIn = request.getMessage().getRootField();
        lFieldIn.addField("SYSTEM_CODE", config.getSystemCode());
        lFieldIn.addField("USECASEID", piCode);
        lFieldIn.addField("GUIID", piCode);
        lFieldIn.addField("OBJECTID", piObjectID);
        if (config.getChannel() != null && !config.getChannel().isEmpty())
            lFieldIn.addField("CHANNEL", config.getChannel());

        return request
                .rxPost()
                .map(response -> {
                    Field lFieldOut = response.getRootField();
                    int ucid = Integer.parseInt(lFieldOut.getChildFieldByName("UCID").getData());
                    return new UseCaseImpl(config.copy(), ucid, piCode, piName, conn);
                });
    }

    @Override
    public Integer getAddress(){
        // Only delegates; the value is the UCID from a login openSession, or 0 for a session
        // opened without one.
        return super.getAddress();
    }

    /**
     * Finaliza a sessão no curio, chamando abort e fechando a conexão.
     *
     * @throws Exception
     *             Se houver problemas no Abandono. - Caso a
     *             conexão não possa ser fechada, por inexistente ou nula.
     */
    @Override
    public void finish() throws Exception {
        // Abort must go out while the connection is still open. If abort throws, the connection
        // is still closed.
        try {
            // abort goes through send, which keeps the reply inside the request and discards it
            // here.
            abort();
        } finally {
            closeConnection();
        }

    }

}
