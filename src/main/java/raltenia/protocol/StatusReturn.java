/*
 * Turns the status bytes of a protocol reply into readable text, using two tables that the
 * constructor fills. When the first byte is zero, the second byte is read as four flag bits, and
 * each bit picks one of two texts in row 0. Otherwise the first byte picks an error row and the
 * second byte picks a message in it; in the three-byte form a third byte can add a line from a
 * second table. Each lookup stores its result in the statusInfo field and the bits array before
 * returning, so an instance keeps only the outcome of its latest call, and concurrent calls on one
 * instance overwrite each other.
 */
package raltenia.protocol;

/**
 * 
 * Classe com as respostas de Status
 *
 */
public class StatusReturn {
	/**
	 * Row index is byte1 (0 to 16) and column index is byte2 (0 to 255). Cells that are never
	 * assigned stay null, and the lookups report them as an unknown error.
	 */
	private String messages[][] = new String [17 ][256];
	/**
	 * Indexed by the third byte of the three-byte lookup. Only entries 1 to 16 are set, and index
	 * 0 is never read because a zero byte3 adds nothing.
	 */
	private String extraMessages[] = new String [256];
	/**
	 * Bits 0 to 3 of the low nibble of byte2, cleared and filled by getStatus when byte1 is 0.
	 */
	private boolean []bits = new boolean[4];
	/**
	 * Holds the text built by the last getStatus. The flag branch starts it empty and appends a
	 * line per bit; the error branch replaces it.
	 */
	private String statusInfo = "";
	
	/**
	 * Construtor -> Lista de Erros
	 */
	public StatusReturn()
	{
		// Row 0 holds one pair per flag bit: cell 2i is the text when bit i is clear and cell 2i+1
		// when it is set. So bit 0 maps to cells 0/1, bit 1 to 2/3, bit 2 to 4/5 and bit 3 to 6/7.
		messages[0][0] = "Existe outro pacote de resposta";
		messages[0][1] = "Último pacote de resposta";
		messages[0][2] = "Papel OK";
		messages[0][3] = "Pouco papel";
		messages[0][4] = "Em operação normal";
		messages[0][5] = "Em intervenção";
		messages[0][6] = "Tampa fechada";
		messages[0][7] = "Tampa aberta";
		
		// From row 1 on, the row is the error group carried in byte1 and the column is the code
		// carried in byte2. Column 0 is left null in every group, so a byte2 of zero with a
		// nonzero byte1 yields the unknown-error text.
		messages[1][1] = "O comando enviado não existe no Software Básico";
		messages[1][2] = "O comando é obsoleto, deve ser atualizado o PAF";
		
		messages[2][1] = "Conteúdo de parâmetro inválido no comando";
		messages[2][2] = "Falta parâmetro no comando";
		messages[2][3] = "Excesso de parâmetros no comando";
		messages[2][4] = "COO inicial maior que COO final";
		messages[2][5] = "CRZ inicial maior que CRZ final";
		messages[2][6] = "Data inicial maior que data final";

		messages[3][1] = "Excedeu a capacidade máxima do totalizador";
		
		messages[4][1] = "Comando só pode ser executado em intervenção";
		messages[4][2] = "Comando não pode ser executado em intervenção";
		messages[4][3] = "Comando não pode ser executado localmente";
		messages[4][4] = "Comando não pode ser executado remotamente";
		
		messages[5][1] = "Comando enviado não pode ser executado, pois existe um Cupom Fiscal aberto";
		messages[5][2] = "Comando enviado não pode ser executado, pois existe um Comprovante não Fiscal aberto";
		messages[5][3] = "Comando enviado não pode ser executado, pois existe um Comprovante de Crédito ou Débito aberto";
		messages[5][4] = "Comando enviado não pode ser executado, pois existe um estorno de CCD aberto";
		messages[5][5] = "Comando enviado não pode ser executado, pois existe um Relatório Gerencial aberto";
		messages[5][6] = "Comando enviado não pode ser executado, pois o ECF está em repouso";
		messages[5][7] = "A quantidade máxima de itens em um Cupom Fiscal foi ultrapassada";
		messages[5][8] = "A quantidade de parcelas somente pode ser especificada para os pagamentos que envolvam meios que aceitem a emissão de CCD";
		messages[5][9] = "Limite máximo de pagamentos por documento já foi atingido";
		messages[5][10] = "Cancelamento de um Cupom Fiscal somente será permitido após o estorno de todos os CCDs emitidos";
		messages[5][11] = "Comando não pode ser executado em documento não pago";
		messages[5][12] = "Comando não pode ser executado após desconto ou acréscimo em Subtotal";
		messages[5][13] = "Comando de acréscimo/desconto já executado";
		messages[5][14] = "Comando de consumidor já executado no clichê";

		// Codes 1 to 5 repeat the texts of row 5, so the same byte2 gives the same message under
		// byte1 5, 6 or 7.
		messages[6][1] = "Comando enviado não pode ser executado, pois existe um Cupom Fiscal aberto";
		messages[6][2] = "Comando enviado não pode ser executado, pois existe um Comprovante não Fiscal aberto";
		messages[6][3] = "Comando enviado não pode ser executado, pois existe um Comprovante de Crédito ou Débito aberto";
		messages[6][4] = "Comando enviado não pode ser executado, pois existe um estorno de CCD aberto";
		messages[6][5] = "Comando enviado não pode ser executado, pois existe um Relatório Gerencial aberto";
		messages[6][6] = "A quantidade máxima de itens em um Comprovante não Fiscal foi ultrapassada";
		messages[6][7] = "A quantidade de parcelas somente pode ser especificada para os pagamentos que envolvam meios que aceitem a emissão de CCD";
		messages[6][8] = "Limite máximo de pagamentos por documento já foi atingido";
		messages[6][9] = "Cancelamento de um Comprovante não Fiscal somente será permitido após o estorno de todos os CCDs emitidos";
		messages[6][10] = "Comando não pode ser executado em documento não pago";
		messages[6][11] = "Comando não pode ser executado após desconto ou acréscimo em Subtotal";
		messages[6][12] = "Comando de acréscimo/desconto já executado";
		messages[6][13] = "Comando de consumidor já executado no clichê";

		messages[7][1] = "Comando enviado não pode ser executado, pois existe um Cupom Fiscal aberto";
		messages[7][2] = "Comando enviado não pode ser executado, pois existe um Comprovante não Fiscal aberto";
		messages[7][3] = "Comando enviado não pode ser executado, pois existe um Comprovante de Crédito ou Débito aberto";
		messages[7][4] = "Comando enviado não pode ser executado, pois existe um estorno de CCD aberto";
		messages[7][5] = "Comando enviado não pode ser executado, pois existe um Relatório Gerencial aberto";
		messages[7][6] = "Não existe CCD para o pagamento especificado";
		messages[7][7] = "CCD especificado já foi impresso";
		messages[7][8] = "CCD especificado já foi re-impresso";
		messages[7][9] = "CCD especificado já foi estornado";
		messages[7][10] = "CCD não especificado no estorno não foi impresso";
		messages[7][11] = "Limite máximo de CCDs por cupom foi excedido";
		messages[7][12] = "Comando enviado não pode ser executado dentro de CCD";
		messages[7][13] = "Documento anterior diferente de Cupom Fiscal e Comprovante Não Fiscal";
		messages[7][14] = "Envio de texto genérico para CCD ou Relatório Gerencial já fechado";

		messages[8][1] = "Redução Z pendente ou já realizada na data";
		
		messages[9][1] = "Memória Fiscal inicializada em outro ECF";
		messages[9][2] = "Memória de Fita Detalhe inicializada em outro ECF";
		messages[9][3] = "Marca do ECF, Tipo ou Modelo incompatível com o gravado na Memória Fiscal";
		messages[9][4] = "Número de série da MF diferente do gravado na MFD";
		messages[9][5] = "Não foi localizado o número de série na MF";
		messages[9][6] = "Não foi localizado na MF o registro do BR";
		messages[9][7] = "Não foi localizado na MF o Símbolo da moeda";
		messages[9][8] = "Não foram localizados na MF os símbolos de criptografia do GT";
		messages[9][9] = "Não foi localizado na MF o CNPJ/IE ou IM do usuário";
		messages[9][10] = "Versão do Software básico inválida";
		messages[9][11] = "Memória Fiscal foi desconectada";
		messages[9][12] = "MFD foi desconectada";
		messages[9][13] = "Erro de gravação na Memória fiscal";
		messages[9][14] = "Erro de gravação na MFD";
		messages[9][15] = "Erro na recuperação de dados da MF";
		messages[9][16] = "Erro na recuperação de dados da MFD";
		messages[9][17] = "Checksum inválido no comando recebido pelo ECF";

		// Rows 10 and 11 are never filled, so any code under byte1 10 or 11 falls to the
		// unknown-error text.
		messages[12][1] = "Impressora sem papel";

		messages[13][1] = "Qualquer alteração do relógio não permitida";
		messages[13][2] = "Entrada ou saída de verão não permitida";
		messages[13][3] = "Relógio com data/hora anterior ao último documento gravado na MFD";
		messages[13][4] = "Data/hora do relógio inválida";

		messages[14][1] = "Índice de alíquota de ICMS já existente";
		messages[14][2] = "Índice de alíquota de ISSQN já existente";
		messages[14][3] = "Índice de ISSQN não permitido";
		messages[14][4] = "Índice de Meio de pagamento já existente";
		messages[14][5] = "Índice de Não Fiscal já existente";
		messages[14][6] = "Índice de relatório gerencial já existente";
		messages[14][7] = "Excedida a quantidade máxima";

		messages[15][1] = "Caractere de controle inválido no comando recebido pelo ECF";
		messages[15][2] = "Checksum inválido no comando recebido pelo ECF";

		messages[16][1] = "Pacote fora de ordem ou inválido";
		messages[16][2] = "Erro em Assinatura Digital";
		messages[16][3] = "Comando não implementado";
		messages[16][4] = "Comando cancelado pelo usuário";
		messages[16][5] = "Falha de hardware";
		messages[16][6] = "Erro ao entrar em MIL";
		messages[16][7] = "Erro ao sair de MIL";
		messages[16][8] = "Erro ao sair de MIT";
		messages[16][9] = "Erro ao executar comando interno";
		messages[16][10] = "Erro ao gravar chave do fisco";
		messages[16][11] = "Erro, Cupom Fechado";
		messages[16][12] = "Codificação GT já programada";
		messages[16][13] = "Erro ao tentar imprimir";
		messages[16][14] = "Erro, Cupom sem itens";
		messages[16][15] = "Erro, Estado do Cupom não permite esta operação";
		//MBD_ERRORS
		messages[16][16] = "Erro! Modo MBD (MC_MBD_TAMPER)";
		messages[16][17] = "Erro! Modo MBD (MC_DATA_CORRUPTED)";
		messages[16][18] = "Erro! Modo MBD (MC_COUNTER_UNDERFLOW)";
		messages[16][19] = "Erro! Modo MBD (MC_MF_MFD_WRITE_ERROR)";
		messages[16][20] = "Erro! Modo MBD (MC_MF_MFD_READ_ERROR)";
		messages[16][21] = "Erro! Modo MBD (MC_MFD_FULL)";
		messages[16][22] = "Erro! Modo MBD (MC_TIMESTAMP_UNDERFLOW)";
		messages[16][23] = "Erro! COO OVERFLOW";
		messages[16][24] = "Alíquota não Programada/Cadastrada";
		messages[16][25] = "Falha no Power Fail";
		messages[16][26] = "Falha no Oscilador do RTC";
		messages[16][27] = "Erro de MD5 da NVRAM";
		messages[16][28] = "Totalizador Não-Fiscal com valor acumulado";
		messages[16][29] = "Forma de pagamento não cadastrada";
		messages[16][30] = "Número máximo de formas de pagamento atingido";
		messages[16][31] = "Número máximo de acréscimos/descontos atingido";
		messages[16][32] = "Execução do comando remoto não autorizado";
		messages[16][33] = "Símbolo da moeda já existente";
		messages[16][34] = "Não há documentos disponíveis dentro dos parâmetros informados";
		messages[16][35] = "Erro ao Gerar registros Tipo E";
		messages[16][36] = "Chave de busca do Cupom Fiscal Eletrônico é inválida";
		messages[16][37] = "Cancelamento de Cupom Fiscal ou CNF não imediatamente após o mesmo";
		messages[16][38] = "Estorno não permitido nesta condição";
		messages[16][39] = "Cryptochip Disabled";
		messages[16][40] = "CPF ou CNPJ inválido";
		messages[16][41] = "Não permite inserir item de saída e entrada no mesmo CNF";
		messages[16][42] = "Não permite pagar em CNF de saída";
		messages[16][43] = "Atingiu limite maximo de gravações na MF para esta operação";
		
		// Column 255 is the last valid index of a row, so byte2 255 under group 16 resolves here,
		// while columns 44 to 254 stay null.
		messages[16][255] = "Erro não definido";
		
		extraMessages[1] = "Nao permite alterar CNPJ, IE ou IM do Usuario";
		extraMessages[2] = "Falta uma das inscriçoes para programar CNPJ IE IM";
		extraMessages[3] = "Erro de assinatura no parametro programar CNPJ IE IM";
		extraMessages[4] = "Comando não permitido em MIT";
		extraMessages[5] = "Comando não permitido em MIL";
		extraMessages[6] = "Comando não permitido em MBD";
		extraMessages[7] = "Comando não permitido em MNI";
		extraMessages[8] = "Comando não permitido em MO";
		extraMessages[9] = "Comando não permitido em MPF";
		extraMessages[10] = "Comando não permitido em MBT";
		extraMessages[11] = "Quantidade máxima atingida - Programação de prioridade de impressão";
		extraMessages[12] = "Quantidade máxima atingida - Reimpressões de MFD";
		extraMessages[13] = "Acréscimo/Desconto não permitido - Item não registrado ou cancelado";
		extraMessages[14] = "Quantidade máxima de programação de guilhotina atingida";
		extraMessages[15] = "Erro, Cupom Fechado";
		extraMessages[16] = "Cancelamento de Cupom Fiscal ou CNF não imediatamente após";
		
	}
	
	/**
	 * Two-byte lookup: it returns, and also stores in statusInfo, either four flag lines (byte1
	 * zero) or a single error text.
	 */
	private String getStatus(int byte1, int byte2)
	{
		int index = 0;
		float tmp = 0;
		// A zero first byte marks a plain status reply; any other value names an error group.
		if(byte1==0)
		{
			// A fresh array and empty text on each call keep flags from the previous reply out of
			// this one.
			bits = new boolean[4];
			statusInfo = "";
			// Only the low nibble carries flags, so values above 15 keep bits 0 to 3 (0x25 becomes
			// 5). Negative values are not masked and fail both tests below, which leaves every bit
			// clear.
			if(byte2>15)
			{
				byte2 &= 0x000F;
			}
			//Tradutor para array de bits
			//Verifica qual o primeiro bit
			if(byte2>=2)
			{
				// Values of 2 and up go through the halving loop, 1 sets bit 0 directly, and 0
				// leaves all bits clear.
				tmp = byte2;
			}
			else if(byte2==1)
			{
				bits[index] = true;
				tmp = 0;
			}
			// Extracts bits from lowest to highest by repeated halving. An odd tmp sets the
			// current bit, and tmp - tmp/2 truncated to int equals tmp divided by two rounded down
			// (5 becomes (int)2.5 = 2). When tmp reaches 1 the next bit is set and the loop ends.
			// Trace for 6: bit 0 clear, tmp 3; bit 1 set, tmp 1; bit 2 set, giving 0b110. The mask
			// to 15 keeps index at 3 or below.
			while(tmp> 1)
			{
				if(tmp%2!=0)
				{
					bits[index] = true;
				}
				tmp = (int) (tmp - tmp/2);
				index++;
				if(tmp==1)
				{
					bits[index] = true;
				}
			}
			
			// Always emits four lines, one per bit, each ending in CRLF. For byte2 5 (bits 0 and 2
			// set) the texts come from cells 1, 2, 5 and 6.
			for(int i=0;i<4;i++)
			{
				if(bits[i]==false)
				{
					statusInfo += messages[0][i*2] + "\r\n";
				}
				else
				{
					statusInfo += messages[0][i*2+1] + "\r\n";
				}
			}
		}
		else
		{
			// byte1 must be 1 to 16 and byte2 0 to 255, or the array access throws
			// ArrayIndexOutOfBoundsException. A null cell, such as column 0 or any cell of rows 10
			// and 11, gives the unknown-error text.
			if(messages[byte1][byte2]==null)
			{
				statusInfo = "Erro desconhecido";
			}
			else
			{
				statusInfo = messages[byte1][byte2];
			}
		}
		
		return statusInfo;
	}
	
	/**
	 * Same as the two-byte lookup, but adds an extra line chosen by byte3, and only when the error
	 * code was found. The flag branch and the unknown-error case ignore byte3.
	 */
	private String getStatus(int byte1, int byte2, int byte3)
	{
		int index = 0;
		float tmp = 0;
		if(byte1==0)
		{
			bits = new boolean[4];
			statusInfo = "";
			if(byte2>15)
			{
				byte2 &= 0x000F;
			}
			//Tradutor para array de bits
			//Verifica qual o primeiro bit
			if(byte2>=2)
			{
				tmp = byte2;
			}
			else if(byte2==1)
			{
				bits[index] = true;
				tmp = 0;
			}
			// Same halving extraction as the two-byte form: 0x0C runs tmp through 12, 6, 3 and 1,
			// which sets bits 2 and 3.
			while(tmp> 1)
			{
				if(tmp%2!=0)
				{
					bits[index] = true;
				}
				tmp = (int) (tmp - tmp/2);
				index++;
				if(tmp==1)
				{
					bits[index] = true;
				}
			}
			
			for(int i=0;i<4;i++)
			{
				if(bits[i]==false)
				{
					statusInfo += messages[0][i*2] + "\r\n";
				}
				else
				{
					statusInfo += messages[0][i*2+1] + "\r\n";
				}
			}
		}
		else
		{
			if(messages[byte1][byte2]==null)
			{
				statusInfo = "Erro desconhecido";
			}
			else
			{
				statusInfo = messages[byte1][byte2];
				// A zero byte3 means no extra detail. A nonzero one, which must be below 256, is
				// appended after CRLF: byte1 4, byte2 1, byte3 4 gives the intervention-only text
				// followed by extra entry 4.
				if(byte3!=0)
				{
					statusInfo += "\r\n" + extraMessages[byte3];
				}
			}
		}
		
		return statusInfo;
	}
	
	/**
	 * Lista de Erros (2 Bytes)
	 */
	public String getStatus_r(int byte1, int byte2)
	{
		// Public entry that forwards to the private two-byte lookup.
		return getStatus(byte1,byte2);
	}
	
	/**
	 * Lista de Erros (3 Bytes)
	 */
	public String getStatus_r(int byte1, int byte2, int byte3)
	{
		// The return value is dropped and the statusInfo field is read instead. Both hold the same
		// string because the lookup assigns the field before returning it.
		getStatus(byte1,byte2,byte3);
		return statusInfo;
	}
	
}
